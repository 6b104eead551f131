/*
 * Maps each address part to the metadata key its value is stored under, such as LOCALITY to
 * "outcity". Each constant overrides both abstract methods, so a new constant must supply both or
 * the enum will not compile.
 */
package com.tordetro.constants;

public enum Address
{
    STREET_NUMBER {
		public String metaDataKey() {
			return "outstnum";
		}
		public String componentType() {
			return "outstnum";
		}
    },
    ROUTE {
	public String metaDataKey() {
		return "outstname";
	}
	public String componentType() {
		return "outstnum";
	}
},
    LOCALITY {
	public String metaDataKey() {
		return "outcity";
	}
	public String componentType() {
		return "outstnum";
	}
},
    ADMINISTRATIVE_AREA_LEVEL_1 {
	public String metaDataKey() {
		return "outstate";
	}
	public String componentType() {
		return "outstnum";
	}
},
    COUNTRY {
	public String metaDataKey() {
		return "outcountry";
	}
	public String componentType() {
		return "outstnum";
	}
},
    POSTAL_CODE {
	public String metaDataKey() {
		return "outzip";
	}
	public String componentType() {
		return "outstnum";
	}
},
    POSTAL_CODE_SUFFIX {
	public String metaDataKey() {
		return "outzipsuffix";
	}
	public String componentType() {
		return "outstnum";
	}
},
	PREMISE {
	public String metaDataKey() {
		return "outpremise";
	}
	public String componentType() {
		return "outstnum";
	}
},
	SUB_PREMISE {
	public String metaDataKey() {
		return "outsubpremise";
	}
	public String componentType() {
		return "outstnum";
	}
};	

	/**
	 * Callers look up a key through the constant; for example, Address.POSTAL_CODE.metaDataKey()
	 * gives "outzip".
	 */
	public abstract String metaDataKey(); 
	/**
	 * Every current constant returns "outstnum" here.
	 */
	public abstract String componentType(); 
}
