/*
 * Built-in dialects, each appending its stored paging suffix to the caller's SQL unchanged.
 */
package io.zallalia.mypages.dialect;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum SqlDialect implements Dialect {

    /**
     * Both suffixes bind offset before rows, the order in which the interceptor appends its two
     * parameter mappings.
     */
    MYSQL(" LIMIT ?, ?"),
    POSTGRESQL(" OFFSET ? ROWS FETCH FIRST ? ROWS ONLY");

    private final String paging;

    @Override
    public String pagingSql(String sql) {
        return sql + paging;
    }
}
