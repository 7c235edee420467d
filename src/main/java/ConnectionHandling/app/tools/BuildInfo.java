/*
 * Looks up the version and build time in a build.properties classpath resource, reading the whole
 * file again on each call through one private helper.
 */
package ConnectionHandling.app.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildInfo {

    /**
     * This class provides information from a build.properties file
     * */

    public static String getVersion(){
        return getProperty("version");
    }
    public static String getBuildTime(){
        return getProperty("build.time");
    }

    /**
     * Returns null when the resource is absent, the key is missing, or loading throws an
     * IOException.
     */
    private static String getProperty(String key) {
        Properties props = new Properties();
        try (InputStream is = BuildInfo.class.getClassLoader().getResourceAsStream("build.properties")) {
            if (is == null) {
                return null;
            }
            props.load(is);
            return props.getProperty(key);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
