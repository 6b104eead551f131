/*
 * Static helpers for the service's key=value configuration file at CONFIGURATION_PATH, a second
 * one at ACTIVEMQ_CONFIGURATION_PATH, and plain text, JSON and log files. Each configuration call
 * opens the file again, loads it into a fresh Properties object and closes it, so nothing is
 * cached between calls and edits made on disk are seen at once. The writers load the current
 * contents, change keys, open the output stream as their last step and store in a finally block,
 * which keeps keys they do not touch. setDefaultConfigurations creates the file;
 * setConfigurationProperty and updateConfiguration write nothing while it is absent. Most failures
 * are printed and turned into null, an empty string or a default instead of being thrown.
 */
package com.tordetro.util;

import static com.tordetro.initializer.EmbeddedJetty.ACTIVEMQ_CONFIGURATION_PATH;
import static com.tordetro.initializer.EmbeddedJetty.CONFIGURATION_PATH;

import com.tordetro.initializer.EmbeddedJetty;
import com.tordetro.logger.CustomLogger;
import com.tordetro.model.Configuration;
import com.tordetro.model.ref.RefConfiguration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Component;

/**
 * Every method is static, so the Spring bean holds no state; the shared values it changes are the
 * static ports on EmbeddedJetty and the limits on StatusUtil.
 */
@Component
public class FileUtil {
    
    private static final CustomLogger logger = CustomLogger.getLogger(FileUtil.class);
    
    /**
     * Running the class directly logs each directory that getDirectoriesToClean resolves from the
     * current configuration file.
     */
    public static void main(String[] arg) {
        
        String[] dirs = getDirectoriesToClean();
        for (String dir : dirs) {
            logger.info(dir);
        }
        
    }
    
    /**
     * Decodes with the platform default charset and returns null on any IOException, so callers
     * must tell a missing file apart from an empty one, which gives "".
     */
    public static String readDataFromFile(String filepath) {
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(filepath));
            return new String(encoded);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Tails a file from a byte offset, e.g. for log views. The second value returned is the count
     * of bytes read, not a new offset: length 120 and offset 100 read 20 bytes and return 20, so
     * the caller adds it to its own offset.
     */
    public static LogReadResult readBytesFromFile(String filePath, int offset) {
        
        int modifiedOffset = 0;
        String content = "";
        try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
            file.seek(offset);
            // When offset is past the end (file truncated or rotated) this is negative; the buffer
            // is clamped to zero bytes, but the negative count is still returned, which lets the
            // caller notice the shrink.
            modifiedOffset = (int) file.length() - offset;
            byte[] buffer = new byte[modifiedOffset < 0 ? 0 : modifiedOffset];
            file.read(buffer);
            content = new String(buffer, StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            logger.error("Error reading the file : ", e.getMessage());
            e.printStackTrace();
        }
        
        return new LogReadResult(content, modifiedOffset);
    }
    
    /**
     * Any failure (missing file, bad JSON, or a top-level array that fails the cast) yields an
     * empty JSONObject rather than null.
     */
    public static JSONObject readFileAsJsonObject(String filepath) {
        
        JSONObject json = new JSONObject();
        JSONParser parser = new JSONParser();
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(filepath));
            String content = new String(encoded);
            json = (JSONObject) parser.parse(content);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return json;
    }
    
    // True when the path, taken from the agent's folder, stays inside the folder
    public static boolean isInsideFolder(String path, String folder) {
        // Relative paths resolve against the process working directory, and normalize collapses
        // "..", so "folder/../x" counts as outside. Path.startsWith compares whole name elements,
        // so "/data/foo2" is not inside "/data/foo".
        return path != null && Paths.get(path).toAbsolutePath().normalize().startsWith(Paths.get(folder).toAbsolutePath().normalize());
    }

    public static boolean fileExists(String filepath) {
        
        Path path = Paths.get(filepath);
        return Files.exists(path);
    }
    
    /**
     * Gives the old file an archive name of newName plus the current month-day-year and ".log". A
     * missing source or a directory is ignored silently.
     */
    public static void renameFile(String fileName, String newName) throws IOException {
        
        // File (or directory) with old name
        File file = new File(fileName);
        if (!file.exists() || file.isDirectory()) {
            return;
        }
        newName = newName + new SimpleDateFormat("MM-dd-yyyy").format(new Date());
        newName += ".log";
        // File (or directory) with new name
        File file2 = new File(newName);
        
        // Throwing here means a second rename to the same base name on the same day fails rather
        // than overwriting the earlier archive.
        if (file2.exists()) {
            throw new IOException("file exists");
        }
        
        // Rename file (or directory)
        boolean success = file.renameTo(file2);
        // renameTo reports failure only through its result, so a failed rename is logged at debug
        // level and not thrown.
        if (success) {
            logger.info("SWAS.log rename to " + newName);
        } else {
            logger.debug("SWAS.log renaming failed");
        }
    }
    
    /**
     * Reads only the first line of ApiKey.txt in the working directory and returns it after
     * passing it through CryptographicUtil.encrypt; a missing or unreadable file gives null.
     */
    public static String getApiTokenFromFile() {
        FileSystemResource res = new FileSystemResource("./ApiKey.txt");
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(res.getInputStream()));
            String token = bufferedReader.readLine().toString();
            bufferedReader.close();
            return CryptographicUtil.encrypt(token);
        }
        catch (IOException e) {
            return null;
        }
        
    }
    
    /**
     * Rewrites the log4j properties file from scratch: opening the stream empties it first, so
     * every key it held is replaced by the fixed appender settings below.
     */
    public static void changeLogFilePath(String log4jPath, String path) {
        FileOutputStream out = null;
        Properties prop = new Properties();
        try {
            out = new FileOutputStream(log4jPath);
            prop.setProperty("log4j.appender.logfile", "org.apache.log4j.RollingFileAppender");
            prop.setProperty("log4j.appender.logfile.Append", "true");
            prop.setProperty("log4j.appender.logfile.layout", "org.apache.log4j.PatternLayout");
            prop.setProperty("log4j.appender.logfile.layout.ConversionPattern",
                    "%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1}:%L - %m%n");
            prop.setProperty("log4j.rootLogger", "WARN, logfile");
            prop.setProperty("log4j.logger.com.tordetro", "debug,logfile");
            prop.setProperty("log4j.additivity.com.tordetro", "false");
            // A path that contains ".log" anywhere is taken as the log file itself; anything else
            // is treated as a directory and a fixed file name is appended. "C:/app.logs" therefore
            // counts as a file name.
            path = path.contains(".log") ? path : path + "/SAWS.log";
            prop.setProperty("log4j.appender.logfile.File", path);
        }
        catch (Exception io) {
            io.printStackTrace();
            logger.error(io.getMessage());
        }
        finally {
            if (out != null) {
                try {
                    // Storing sits in finally, so if an earlier step throws (a null path, say) the
                    // keys set so far are still written, just without the File entry.
                    prop.store(out, null);
                    out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Reads api.key from configuration.properties in the working directory, not from
     * CONFIGURATION_PATH; both branches resolve against the working directory. Returns null when
     * the file cannot be read.
     */
    public static String getAPIkey() {
        InputStream input = null;
        Properties prop = new Properties();
        String API_KEY = null;
        try {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                input = new FileInputStream("configuration.properties");
            } else {
                input = new FileInputStream("./configuration.properties");
            }
            prop.load(input);
            API_KEY = prop.getProperty("api.key").toString();
            
        }
        catch (IOException io) {
            io.printStackTrace();
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return API_KEY;
    }

    /**
     * A key listed with an empty value still counts as present, since only containsKey is checked.
     */
    public static boolean checkIfPropertyExists (String propertyName) {
        InputStream input = null;
        Properties prop = new Properties();
        String property = null;
        try {
            input = new FileInputStream(CONFIGURATION_PATH);
            prop.load(input);

            return prop.containsKey(propertyName);

        } catch (IOException io) {
            io.printStackTrace();
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Returns the value with surrounding whitespace removed, or null when the key is absent or the
     * file cannot be read.
     */
    public static String getProperty(String propertyName) {
        
        InputStream input = null;
        Properties prop = new Properties();
        String property = null;
        try {
            input = new FileInputStream(CONFIGURATION_PATH);
            prop.load(input);
            property = prop.getProperty(propertyName) != null ? prop.getProperty(propertyName).trim() : null;
            
        }
        catch (IOException io) {
            io.printStackTrace();
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return property;
    }

    /**
     * Merges the submitted settings into the configuration file and also pushes them into live
     * state: the log level through LoggingUtil and the job and connection limits through
     * StatusUtil statics.
     */
    public static void updateConfiguration(Configuration configuration) {
        InputStream input = null;
        Properties prop = new Properties();
        FileOutputStream out = null;
        try {
            // The log level is applied before anything else, so it stays in effect even if a later
            // step throws and the file is left unchanged.
            LoggingUtil.setLogLevel(configuration.getLogLevel());
            input = new FileInputStream(CONFIGURATION_PATH);
            prop.load(input);
            // A null max-databases value, a null key or a null log level throws before the output
            // stream is opened (Properties refuses null values), so the file is not rewritten and
            // the limits below keep their old values.
            prop.setProperty("max.database.connection.allowed", configuration.getMaxDatabases().toString());
            prop.setProperty("api.key", configuration.getSawsKey());
            // Backslashes become forward slashes, e.g. "C:\logs\a.log" is stored as
            // "C:/logs/a.log".
            String logFilePath = configuration.getLogFilePath() != null ? configuration.getLogFilePath().replaceAll("\\\\","/") : null;
            if (logFilePath != null) {
                prop.setProperty("logFilePath", logFilePath);
            }
            // Non-numeric job or connection counts throw NumberFormatException here, caught below,
            // again leaving the file untouched.
            StatusUtil.maxjob = configuration.getMaxJobs() != null ? Long.parseLong(configuration.getMaxJobs().toString())
                    : RefConfiguration.MAX_JOBS;
            StatusUtil.maxConnection = configuration.getMaxDatabases() != null ? Long.parseLong(configuration.getMaxDatabases().toString())
                    : RefConfiguration.MAX_CONNECTIONS;
            prop.setProperty("logLevel", configuration.getLogLevel());
            // Opening the stream truncates the file, so it is done only after every value has been
            // prepared; the merged set is written in finally.
            out = new FileOutputStream(CONFIGURATION_PATH);
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        finally {
            if (out != null) {
                try {
                    prop.store(out, null);
                    out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
    }
    
    /**
     * Overwrites the shared EmbeddedJetty.HTTPS_PORT from the "port" key; when the key is absent
     * or empty the existing static value is kept.
     */
    public static void setHttpPortsFromConfigFile() {
        logger.info("Setting up saws port");
        InputStream input = null;
        Properties prop = new Properties();
        try {
            input = new FileInputStream(CONFIGURATION_PATH);
            prop.load(input);
            String port = prop.getProperty("port");
            if (Util.isNotNullOrEmpty(port)) {
                EmbeddedJetty.HTTPS_PORT = Integer.parseInt(port);
            }
            
        }
        catch (IOException io) {
            io.printStackTrace();
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
    }
    
    public static String getAdminList() {
        InputStream input = null;
        Properties prop = new Properties();
        String adminList = null;
        try {
            input = new FileInputStream(CONFIGURATION_PATH);
            prop.load(input);
            adminList = prop.getProperty("admin.list");
        }
        catch (Exception io) {
            io.printStackTrace();
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return adminList;
    }
    
    /**
     * Returns the configured "port" as text, or the current EmbeddedJetty.HTTPS_PORT when the key
     * is absent or the file cannot be read; the finally block still closes the stream after the
     * early return.
     */
    public static String getHttpsPortFromConfigFile() {
        InputStream input = null;
        Properties prop = new Properties();
        try {
            input = new FileInputStream(CONFIGURATION_PATH);
            prop.load(input);
            String port = prop.getProperty("port");
            if (Util.isNotNullOrEmpty(port)) {
                return port;
            }
            
        }
        catch (IOException io) {
            io.printStackTrace();
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return String.valueOf(EmbeddedJetty.HTTPS_PORT);
    }
    
    /**
     * Same lookup as the HTTPS variant but for the "httpPort" key, falling back to
     * EmbeddedJetty.HTTP_PORT.
     */
    public static String getHttpPortFromConfigFile() {
        InputStream input = null;
        Properties prop = new Properties();
        try {
            input = new FileInputStream(CONFIGURATION_PATH);
            prop.load(input);
            String port = prop.getProperty("httpPort");
            if (Util.isNotNullOrEmpty(port)) {
                return port;
            }
        }
        catch (IOException io) {
            io.printStackTrace();
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return String.valueOf(EmbeddedJetty.HTTP_PORT);
    }
    
    /**
     * Copies only the requested keys that have non-empty values: keys {"a","b"} with a=1 and b
     * blank give {"a":"1"}. Every failure is logged as a missing file and yields whatever was
     * collected before it.
     */
    public static JSONObject getProperties(String filePath, String[] properties) {
        InputStream input = null;
        Properties prop = new Properties();
        JSONObject selectedProps = new JSONObject();
        try {
            input = new FileInputStream(filePath);
            prop.load(input);
            for (String selectedProp: properties) {
                String propVal = prop.getProperty(selectedProp);
                if (Util.isNotNullOrEmpty(propVal)) {
                    selectedProps.put(selectedProp, propVal);
                }
            }
        }
        catch (Exception ex) {
            logger.error("File not found. File path: ", filePath);
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return selectedProps;
    }
    
    /**
     * Returns "" rather than null when scriptPath is absent, empty or unreadable.
     */
    public static String getScriptPath() {
        InputStream input = null;
        Properties prop = new Properties();
        try {
            input = new FileInputStream(CONFIGURATION_PATH);
            prop.load(input);
            String scriptPath = prop.getProperty("scriptPath");
            if (Util.isNotNullOrEmpty(scriptPath)) {
                return scriptPath;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            logger.error(ex.getMessage());
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
    
    /**
     * Like getProperty but returns the raw, untrimmed value and "" when the key is missing.
     */
    private static String getConfigProperty(String property) {
        final Properties props = new Properties();
        String prop = null;
        InputStream input = null;
        Integer defaultVal = 10;
        try {
            input = new FileInputStream(CONFIGURATION_PATH);
            // load a properties file
            props.load(input);

            prop = props.getProperty(property);
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return (prop != null) ? prop : "";
    }
    
    /**
     * Both the stored value and the default are trimmed: a missing key with default " false "
     * returns "false". A null default throws when the key is absent, because trim is called on it.
     */
    public static String getPropertyWithDefault (String property, String defaultVal) {
        final Properties props = new Properties();
        String prop = null;
        InputStream input = null;
        Integer defaultAppPoolSizeVal = 10;
        try {
            input = new FileInputStream(CONFIGURATION_PATH);
            // load a properties file
            props.load(input);

            prop = props.getProperty(property);
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return (prop != null) ? prop.trim() : defaultVal.trim();
    }
    
    /**
     * Reads an arbitrary properties file; unlike the two-argument overload it trims neither the
     * value nor the default.
     */
    public static String getPropertyWithDefault(String configFilePath, String property, String defaultVal) {
        final Properties props = new Properties();
        String prop = null;
        InputStream input = null;
        Integer defaultPoolSizeVal = 10;
        try {
            input = new FileInputStream(configFilePath);
            // load a properties file
            props.load(input);
            
            prop = props.getProperty(property);
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return (prop != null) ? prop : defaultVal;
    }
    
    /**
     * Looks the file up on the classpath. When the resource is absent getResourceAsStream returns
     * null, load then throws a NullPointerException, and the catch turns that into the default.
     */
    public static String getPropertyFromResourceWithDefault (String configFilePath, String property,
            String defaultVal) {
        final Properties props = new Properties();
        String prop = null;
        InputStream input = null;
        Integer defaultPoolSizeVal = 10;
        try {
            input = FileUtil.class.getClassLoader().getResourceAsStream(configFilePath);
            // load a properties file
            props.load(input);
            
            prop = props.getProperty(property);
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return (prop != null) ? prop : defaultVal;
    }
    
    /**
     * Returns null for a missing key; any exception from the lookup is swallowed and also gives
     * null.
     */
    public static String getPropValue(Properties props, String key) {
        String propValue = null;
        try {
            propValue = props.getProperty(key);
        }
        catch (Exception e) {
            
        }
        return propValue;
    }
    
    /**
     * Creates the configuration file if needed and fills in every missing or empty key, keeping
     * values already set, so it can run on every start without undoing user edits.
     */
    public static void setDefaultConfigurations() {
        logger.info("Setting up default configurations");
        FileInputStream input = null;
        Properties prop = new Properties();
        FileOutputStream out = null;
        try {
            File file = new File(CONFIGURATION_PATH);
            if (!file.exists()) {
                file.createNewFile();
            }
            input = new FileInputStream(CONFIGURATION_PATH);
            prop.load(input);
            
            String scriptPath = System.getProperty("user.dir").replace("\\", "/")
                    + "/excelPreProcessor/excelPreProcess.bat";
            String scriptWsocketPath = System.getProperty("user.dir").replace("\\", "/") + "/exportFiles/";
            
            // Unlike the defaults below this is always overwritten, so any maintenance flag left
            // set by setSAWSMaintenaceFlagToTrue is cleared when this runs.
            prop.setProperty("saws.upgrade.inprogress", "false");
            setDefaultProp(prop, "logLevel", "INFO");
            setDefaultProp(prop, "max.database.connection.allowed", "20");
            setDefaultProp(prop, "api.key", "");
            setDefaultProp(prop, "port", "8183");
            setDefaultProp(prop, "enable.log.sync", "false");
            setDefaultProp(prop, "reboot.time", "13:00");
            setDefaultProp(prop, "admin.list", "");
            setDefaultProp(prop, "logFilePath", "SAWS.log");
            setDefaultProp(prop, "request.timeout.get", "1800000");// 30mins
            setDefaultProp(prop, "request.timeout.post", "1800000");// 30mins
            setDefaultProp(prop, "cdata.driver.update.planned", "false");
            out = new FileOutputStream(CONFIGURATION_PATH);
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        finally {
            if (out != null) {
                try {
                    // Properties.store puts "#" in front of each line of this comment, including
                    // the one after the embedded line break, and adds a timestamp line.
                    prop.store(out,
                            " Note: rebootTime property below Will only be effective when saws is running as windows service, \n"
                                    + " And rebootTime should be in 24 hours format i.e 15:30 or 02:00 etc");
                    out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Fills the ActiveMQ properties file. The path keys are always rebuilt from the working
     * directory, e.g. a working directory of "C:\app" gives "C:/app/activemq/conf/activemq.xml",
     * while the service name and ports are only defaults.
     */
    public static void setDefaultActiveMQConfigurations() {
        FileInputStream input = null;
        Properties prop = new Properties();
        FileOutputStream out = null;
        try {
            File file = new File(ACTIVEMQ_CONFIGURATION_PATH);
            if (!file.exists()) {
                file.createNewFile();
            }
            input = new FileInputStream(ACTIVEMQ_CONFIGURATION_PATH);
            prop.load(input);
            
            String activeMQBasePath = System.getProperty("user.dir").replace("\\", "/") + "/activemq/";
            
            prop.setProperty("activemq.main.xml.path", activeMQBasePath + "conf/activemq.xml");
            prop.setProperty("activemq.jetty.xml.path", activeMQBasePath + "conf/jetty.xml");
            prop.setProperty("activemq.wrapper32Bit.config.path", activeMQBasePath + "bin/win32/wrapper.conf");
            prop.setProperty("activemq.wrapper64Bit.config.path", activeMQBasePath + "bin/win64/wrapper.conf");
            
            prop.setProperty("activemq.32bit.installation.script.path",
                    activeMQBasePath + "bin/win32/InstallService.bat");
            prop.setProperty("activemq.64bit.installation.script.path",
                    activeMQBasePath + "bin/win64/InstallService.bat");
            
            setDefaultProp(prop, "activemq.service.name", "TordeTro ActiveMQ");
            setDefaultProp(prop, "activemq.port.webconsole", "8161");
            setDefaultProp(prop, "activemq.port.openwire", "61616");
            setDefaultProp(prop, "activemq.port.amqp", "5677");
            setDefaultProp(prop, "activemq.port.stomp", "61613");
            setDefaultProp(prop, "activemq.port.mqtt", "1883");
            setDefaultProp(prop, "activemq.port.ws", "61614");
            
            out = new FileOutputStream(ACTIVEMQ_CONFIGURATION_PATH);
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        finally {
            if (out != null) {
                try {
                    prop.store(out,
                            " Note: rebootTime property below Will only be effective when saws is running as windows service, \n"
                                    + " And rebootTime should be in 24 hours format i.e 15:30 or 02:00 etc");
                    out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * An empty current value counts as missing: port="" becomes "8183", while port="9000" is kept.
     */
    private static void setDefaultProp(Properties prop, String key, String defaultValue) {
        String currentValue = getPropValue(prop, key);
        prop.setProperty(key, (Util.isNotNullOrEmpty(currentValue)) ? currentValue : defaultValue);
    }
    
    /**
     * Stays true only until setDefaultConfigurations next runs, which resets the same key to
     * false.
     */
    public static void setSAWSMaintenaceFlagToTrue() {
        FileUtil.setConfigurationProperty("saws.upgrade.inprogress", "true");
    }
    
    /**
     * Read-modify-write of a single key. If the file does not exist, or value is null (Properties
     * refuses nulls), the exception happens before the output stream opens and nothing is written.
     */
    public static void setConfigurationProperty(String key, String value) {
        FileInputStream input = null;
        Properties prop = new Properties();
        FileOutputStream out = null;
        try {
            input = new FileInputStream(CONFIGURATION_PATH);
            prop.load(input);
            
            prop.setProperty(key, value);
            
            out = new FileOutputStream(CONFIGURATION_PATH);
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        finally {
            if (out != null) {
                try {
                    prop.store(out, null);
                    out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Starts from defaultConfiguration and overlays file values, so on any read failure the
     * defaults come back. maxDatabaseConnAllowed is a String when read from the file but the
     * Integer 10 otherwise, and apiKey falls back to the literal text "api.key".
     */
    public static JSONObject getSawsConfigurationInfo() {
        InputStream input = null;
        Properties prop = new Properties();
        JSONObject jsonObject = defaultConfiguration();
        
        try {
            // pass the config file
            input = new FileInputStream(CONFIGURATION_PATH);
            // load a properties file
            prop.load(input);
            jsonObject.put("maxDatabaseConnAllowed", prop.getProperty("max.database.connection.allowed") != null
                    ? prop.getProperty("max.database.connection.allowed") : Integer.valueOf(10));
            jsonObject.put("apiKey",
                    prop.getProperty("api.key") != null ? prop.getProperty("api.key") : "api.key");
            // Missing keys are stored as null here, replacing any default for logFilePath.
            jsonObject.put("logFilePath", prop.getProperty("logFilePath"));
            jsonObject.put("logLevel", prop.getProperty("logLevel"));
            jsonObject.put("logLevel", prop.getProperty("logLevel"));
            jsonObject.put("enable.log.sync", prop.getProperty("enable.log.sync"));
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }
    
    /**
     * FileWriter replaces any existing content using the platform charset; the parent directory
     * must already exist or "ERROR" is returned.
     */
    public static String writeToFile(String filePath, String content) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));
            writer.write(content);
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return "ERROR";
        }
        return "SUCCESS";
    }
    
    /**
     * Writes the content whether or not the file existed; the existence check only decides whether
     * the parent directories and the file are created first. A bare file name has no parent, so
     * creating it fails with "ERROR".
     */
    public static String writeToFileIfNotExists(String filepath, String content) {
        try {
            Path filePath = Paths.get(filepath);
            if (!Files.exists(filePath)) {
                Files.createDirectories(Paths.get(filepath).getParent());
                Files.createFile(Paths.get(filepath));
            }
            BufferedWriter writer = new BufferedWriter(new FileWriter(filepath));
            writer.write(content);
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return "ERROR";
        }
        return "SUCCESS";
    }

    /**
     * String.valueOf turns a missing level into the four-letter text "null" rather than a null
     * reference.
     */
    public static String getLogLevel() {
        JSONObject config = getSawsConfigurationInfo();
        String logLevel = String.valueOf(config.get("logLevel"));
        return logLevel;
    }
    
    /**
     * poolSize is set only here, so getSawsConfigurationInfo always reports 10 for it.
     */
    private static JSONObject defaultConfiguration() {
        JSONObject properties = new JSONObject();
        properties.put("poolSize", 10);
        properties.put("maxDatabaseConnAllowed", 10);
        properties.put("logFilePath", null);
        properties.put("apiKey", null);
        return properties;
    }
    
    /**
     * Matches ".csv" anywhere, not only as the extension: "report.csv.bak" returns true.
     */
    public static boolean isCsv(String fileName) {
        if (fileName != null && fileName.toLowerCase().contains(".csv"))
            return true;
        return false;
    }
    
    /**
     * A substring test, so ".xlsx" and ".xlsm" names also return true.
     */
    public static boolean isExcel(String fileName) {
        if (fileName != null && fileName.toLowerCase().contains(".xls"))
            return true;
        return false;
    }
    
    /**
     * Keeps letters, digits and spaces, then turns runs of spaces into one dash: "  My File
     * (v2).txt " becomes "my-file-v2txt". Null input throws.
     */
    public static String cleanFileName(String inputString) {
        String outputString = inputString.trim().replaceAll("[^A-Za-z0-9 ]", "").trim().replaceAll(" +", "-");
        return outputString.toLowerCase();
    }
    
    /**
     * Dots become underscores before filtering, so the extension survives: "Sales Report.v2.xlsx"
     * becomes "sales-report_v2_xlsx".
     */
    public static String cleanFileNameForScan(String inputString) {
        String outputString = inputString.trim().replace('.', '_').replaceAll("[^A-Za-z0-9_ ]", "").trim()
                .replaceAll(" +", "-");
        return outputString.toLowerCase();
    }
    
    /**
     * The result of delete is ignored; File.delete removes a directory only when it is empty.
     */
    public static void deleteFileIfExists(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
     * findstr is a regular expression and replaceStr a replacement string, so "$" and "\" in them
     * are special. The whole file is read into memory, UTF-8 by default, and rewritten with a line
     * separator after every line.
     */
    public static void replaceInFile(Path mainXmlPath, String findstr, String replaceStr) throws IOException {
        try (Stream<String> lines = Files.lines(mainXmlPath)) {
            List<String> replaced = lines.map(line -> line.replaceAll(findstr, replaceStr)).collect(Collectors.toList());
            Files.write(mainXmlPath, replaced);
        }
    }
    /**
     * Pairs the lists by index and applies the pairs in order, each on the result of the previous
     * one: find ["a","b"] with replace ["b","c"] turns "a" into "c". replaceList must be at least
     * as long as findList.
     */
    public static void replaceInFile(Path mainXmlPath, List<String> findList, List<String> replaceList) throws IOException {
        try (Stream<String> lines = Files.lines(mainXmlPath)) {
            List<String> replaced = lines.map(line -> {
                String tLine = line;
                for (int i = 0; i < findList.size(); i++) {
                    tLine = tLine.replaceAll(findList.get(i), replaceList.get(i));
                }
                return tLine;
            }).collect(Collectors.toList());
            Files.write(mainXmlPath, replaced);
        }
    }

    /**
     * newBufferedWriter truncates or creates the file, so it ends up holding the object as one
     * line; the parent directory must exist, and failures are only printed.
     */
    public static void writeJsonToFile(String filepath, JSONObject jsonObj) {
        
        Path path = Paths.get(filepath);
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8);) {
            
            writer.append(jsonObj.toJSONString());
            writer.newLine();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the object overload but serialises a JSON array.
     */
    public static void writeJsonToFile(String filepath, JSONArray jsonObj) {
        
        Path path = Paths.get(filepath);
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8);) {
            
            writer.append(jsonObj.toJSONString());
            writer.newLine();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Boolean.parseBoolean accepts only "true", in any case: "yes" or "1" disable the policy.
     */
    public static boolean isDataRetentionEnabled() {
        try {
            String retentionEnabledStr = FileUtil.getPropertyWithDefault("data.retention.policy.enabled", "false");
            if (!Util.isNotNullOrEmpty(retentionEnabledStr)) {
                return false;
            }
            return Boolean.parseBoolean(retentionEnabledStr);
        } catch (Exception e) {
            logger.error("Invalid value for dataRetentionEnabled. Using default value (false).", e);
            return false;
        }
    }
    
    /**
     * Returns the comma-separated list from data.retention.directories.to.clean. The retention
     * flag only changes what is logged; the list is returned either way.
     */
    public static String[] getDirectoriesToClean() {
        String[] defaultDirectories = {
                "./scan_output",
                "./data_analysis",
                "./data_analysis/workflow"
        };

        try {
            String value = FileUtil.getPropertyWithDefault(
                    "data.retention.directories.to.clean",
                    String.join(",", defaultDirectories));

            // A key present with only whitespace trims to "" in getPropertyWithDefault, so blank
            // and missing both end up with the defaults.
            if (value == null || value.trim().isEmpty()) {
                // If property is blank, also return default list
                for (String dir : defaultDirectories) {
                    logger.info("Using default directory to clean: " + dir);
                }
                return defaultDirectories;
            }

            // Spaces around commas are dropped: " ./a , ./b " gives ["./a", "./b"]. String.split
            // discards trailing empty entries, so "./a," gives ["./a"], but a leading comma leaves
            // an empty first entry.
            String[] directories = value.trim().split("\\s*,\\s*");
            
            if (isDataRetentionEnabled()) {
                logger.info("Data Retention Policy Enabled");
                for (String dir : directories) {
                    logger.info("Configured directory to clean: " + dir);
                }
            } else {
                logger.info("Data Retention Policy Disabled");
            }
            
            return directories;
        } catch (Exception e) {
            System.err.println("Error parsing 'data.retention.directories.to.clean': " + e.getMessage());
        }

        // Fallback: use default if any exception occurs
        for (String dir : defaultDirectories) {
            logger.info("Using default directory to clean: " + dir);
        }

        return defaultDirectories;
    }

    /**
     * Creates missing parent directories and the file, which may throw IOException, and then
     * overwrites it with the object on one line; write failures are only printed.
     */
    public static void writeJsonToFileUpdated(String filepath, JSONObject jsonObj) throws IOException {
        
        logger.debug("Writing file to ->"+jsonObj.toJSONString()+"<- JSON OBJECT "+filepath);
        logger.debug("PATH = "+filepath);

        Path filePath = Paths.get(filepath);
        if (!Files.exists(filePath)) {
            Files.createDirectories(Paths.get(filepath).getParent());
            Files.createFile(Paths.get(filepath));
        }
        
        try (BufferedWriter writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8);) {
            
            writer.append(jsonObj.toJSONString());
            writer.newLine();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves an empty file at the path in either branch; if the parent directory does not exist
     * createNewFile throws IOException.
     */
    public static void recreateFile(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
            file.createNewFile();
        }
        else {
            file.createNewFile();
        }
    }

    /**
     * Compares without case, so "TRUE" counts; any other value, or a missing key, gives false.
     */
    public static Boolean isCloudSaws() {
        String isCloudSAWS = getPropertyWithDefault("is.cloud.saws", "false");
        return "true".equalsIgnoreCase(isCloudSAWS);
    }
}
