package org.vallano.storage;

import java.util.Properties;

/** The MySQL settings of config.yml's storage.mysql section. */
public record SqlOptions(String host, int port, String database, String username, String password,
                         String tablePrefix, boolean useSsl, int poolSize, String jdbcUrl) {

    public String table(final String name) {
        // Plain concatenation, e.g. the prefix "hy_" and "users" give "hy_users".
        return tablePrefix + name;
    }

    /** The jdbc-url setting when set, else a MySQL url from host, port, database and use-ssl. */
    public String url() {
        if (jdbcUrl != null && !jdbcUrl.isBlank()) {
            // A set url overrides host, port, database and use-ssl; the credentials still come
            // from properties().
            return jdbcUrl.trim();
        }
        return "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + useSsl + "&permitMysqlScheme";
    }

    public Properties properties() {
        final Properties properties = new Properties();
        properties.setProperty("user", username);
        properties.setProperty("password", password);
        return properties;
    }
}
