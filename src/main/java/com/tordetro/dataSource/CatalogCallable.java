/*
 * Runs one metadata fetch as a Callable: call() reads the operation code from the CatalogData,
 * asks its data source for the matching catalog, stores the result set back in that same object
 * and returns it.
 */
package com.tordetro.dataSource;

import com.tordetro.model.CatalogingRule;

import java.util.concurrent.Callable;

public class CatalogCallable implements Callable<CatalogingRule.CatalogData>{
	CatalogingRule.CatalogData catalogData;
	
	public CatalogCallable(CatalogingRule.CatalogData catalogData) {
		this.catalogData = catalogData;
	}

	@Override
	public CatalogingRule.CatalogData call() throws Exception {
		System.out.println("Running Opeartion: " + catalogData.getOperation());
		// operation codes: 11 tables, 12 columns, 15 primary keys, 16 foreign keys
		switch (catalogData.getOperation().intValue()) {
			case 11:
				catalogData.setResultSet(catalogData.getDataSource().getTableCatalog());
				break;
			case 12:
				catalogData.setResultSet(catalogData.getDataSource().getColumnCatalog());
				break;
			case 15:
				catalogData.setResultSet(catalogData.getDataSource().getPrimaryKeyCatalog());
				break;
			case 16:
				catalogData.setResultSet(catalogData.getDataSource().getForeignKeyCatalog());
				break;
			// Unlisted codes leave the result set as it was and still return the object.
			default:
				break;
		}
		return catalogData;
	}
}
