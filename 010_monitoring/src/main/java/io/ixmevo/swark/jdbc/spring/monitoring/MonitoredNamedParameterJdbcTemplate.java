/*
 * Builds a NamedParameterJdbcTemplate on a MonitoredJdbcTemplate, so named-parameter statements
 * are counted and timed by that wrapper.
 */
package io.ixmevo.swark.jdbc.spring.monitoring;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class MonitoredNamedParameterJdbcTemplate extends NamedParameterJdbcTemplate {

    public MonitoredNamedParameterJdbcTemplate(DataSource dataSource) {
        super(new MonitoredJdbcTemplate(dataSource));
    }

}
