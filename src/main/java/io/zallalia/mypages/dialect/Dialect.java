/*
 * Contract for turning a query into its paged form by appending a paging clause.
 */
package io.zallalia.mypages.dialect;

public interface Dialect {

    // 先 offset 后 rows 两个 ?
    String pagingSql(String sql);
}
