/*
 * Binds spring.mypages settings. Wrapper types stay null when a property is not set, so a reader
 * can tell an unset value from one given explicitly.
 */
package io.zallalia.mypages.properties;

import io.zallalia.mypages.dialect.SqlDialect;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "spring.mypages")
public class MyPagesProperties {

    private SqlDialect sqlDialect;
    private String countColumn, pageFieldName, sizeFieldName, offsetFieldName, rowsFieldName;
    private String countColumnFieldName, enableCountFieldName;
    private Boolean skipQueryIfCountEqualsZero;
    private Integer defaultPage, defaultSize, maxPage, maxSize;
}
