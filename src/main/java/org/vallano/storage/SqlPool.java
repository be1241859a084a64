package org.vallano.storage;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

/**
 * A small, dependency-free connection pool. Connections are created through the first MySQL or
 * MariaDB driver found on the classpath, reused, and validated before being handed out.
 **/
public final class SqlPool implements AutoCloseable {

    /**
     * Tried in order. The first class that loads is instantiated and used directly rather than
     * through DriverManager.
     */
    private static final String[] DRIVERS = {
            "com.mysql.cj.jdbc.Driver",
            "com.mysql.jdbc.Driver",
            "org.mariadb.jdbc.Driver"
    };

    /** A unit of statement execution run against a pooled connection. **/
    public interface SqlTask<T> {
        T run(final Connection connection) throws SQLException;
    }

    private final Deque<Connection> idle = new ArrayDeque<>();
    private final String url;
    private final Properties properties;
    private final int size;
    private final Driver driver;

    /**
     * Connections currently handed out, guarded by the pool's monitor and never more than size.
     */
    private int leased;
    private boolean closed;

    public SqlPool(final String url, final Properties properties, final int size) throws SQLException {
        this.url = url;
        this.properties = properties;
        // At least one; otherwise every borrow would wait without end.
        this.size = Math.max(1, size);
        this.driver = loadDriver();
    }

    private static Driver loadDriver() throws SQLException {
        for (String candidate : DRIVERS) {
            try {
                return (Driver) Class.forName(candidate).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ignored) {
                // try the next driver
            }
        }
        throw new SQLException("no MySQL or MariaDB JDBC driver found on the classpath");
    }

    /**
     * Borrows a connection, runs the task, and returns the connection to the pool.
     *
     * @param task The unit of work to execute.
     * @return The value the task produced.
     * @throws SQLException When borrowing or execution fails.
     **/
    public <T> T execute(final SqlTask<T> task) throws SQLException {
        Connection connection = borrow();
        boolean broken = false;
        try {
            return task.run(connection);
        } catch (SQLException exception) {
            // A failed statement marks the connection broken, so it is closed rather than reused.
            // Unchecked exceptions still return it to the pool if it is valid.
            broken = true;
            throw exception;
        } finally {
            release(connection, broken);
        }
    }

    private synchronized Connection borrow() throws SQLException {
        while (!closed) {
            Connection pooled = idle.poll();
            if (pooled != null) {
                if (valid(pooled)) {
                    leased++;
                    return pooled;
                }
                // An invalid idle connection is closed and dropped and the next one tried; it was
                // never counted as leased.
                quietly(pooled);
                continue;
            }
            if (leased < size) {
                Connection opened = driver.connect(url, properties);
                // Driver.connect returns null for a URL the driver does not accept.
                if (opened == null) {
                    throw new SQLException("the JDBC driver rejected the connection url");
                }
                leased++;
                return opened;
            }
            try {
                // Releases the monitor. Woken by release or close, or after five seconds, then
                // re-checks.
                wait(5000L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new SQLException("interrupted while waiting for a database connection");
            }
        }
        throw new SQLException("the connection pool is closed");
    }

    private synchronized void release(final Connection connection, final boolean broken) {
        // Decremented first, so a waiter woken below may open a replacement for a closed
        // connection.
        leased--;
        if (closed || broken || !valid(connection)) {
            quietly(connection);
        } else {
            idle.offer(connection);
        }
        notifyAll();
    }

    private boolean valid(final Connection connection) {
        try {
            return !connection.isClosed() && connection.isValid(2);
        } catch (SQLException exception) {
            return false;
        }
    }

    private void quietly(final Connection connection) {
        try {
            connection.close();
        } catch (SQLException ignored) {
            // closing is best effort
        }
    }

    @Override
    public synchronized void close() {
        // Only idle connections close here; leased ones close on release, since closed is then
        // set.
        closed = true;
        Connection pooled;
        while ((pooled = idle.poll()) != null) {
            quietly(pooled);
        }
        notifyAll();
    }
}
