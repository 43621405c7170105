/*
 * MyBatis plugin that pages executor queries whose parameter exposes page/size or offset/rows
 * properties. It reads and caps those values, optionally runs a COUNT over the original SQL
 * wrapped as a subquery, then re-executes the statement with the dialect's paging clause appended.
 * Settings are changed through fluent setters before the plugin is used.
 */
package io.zallalia.mypages.interceptor;

import io.zallalia.mypages.dialect.Dialect;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.scripting.defaults.DefaultParameterHandler;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

@Setter
@Accessors(fluent = true)
@Intercepts(@Signature(type = Executor.class, method = "query",
        args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}))
public class PaginationInterceptor implements Interceptor {

    // When both are set, dialect is used and sqlDialect is ignored.
    private Dialect sqlDialect, dialect;
    private String countColumn = "*", countColumnField = "countColumn", enableCountField = "enableCount";
    private boolean skipQueryIfCountEqualsZero = true;
    private int defaultPage = 1, defaultSize = 10, maxPage = Integer.MAX_VALUE, maxSize = Integer.MAX_VALUE;
    // Property names in order page, size, offset, rows; the two setters below overwrite pairs in
    // place.
    private final String[] fields = {"page", "size", "offset", "rows"};

    public void pagingFields(String page, String size) {
        fields[0] = page;
        fields[1] = size;
    }

    public void offsetRowsFields(String offset, String rows) {
        fields[2] = offset;
        fields[3] = rows;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Executor executor = (Executor) invocation.getTarget();
        Object[] args = invocation.getArgs();
        MappedStatement ms = (MappedStatement) args[0];
        MetaObject meta = ms.getConfiguration().newMetaObject(args[1]);
        // Page/size takes precedence: if either exists, offset/rows are ignored; with none of the
        // four, the query runs unpaged.
        boolean paging = meta.hasGetter(fields[0]) || meta.hasGetter(fields[1]);
        if (!paging && !meta.hasGetter(fields[2]) && !meta.hasGetter(fields[3])) {
            return invocation.proceed();
        }
        int rows = value(meta, fields[paging ? 1 : 3], defaultSize, maxSize);
        // Page is 1-based, e.g. page 3 with size 2 gives offset (3-1)*2 = 4; a missing page
        // defaults to defaultPage, and each value is capped by its max.
        int offset = paging ? (value(meta, fields[0], defaultPage, maxPage) - 1) * rows
                : value(meta, fields[2], 0, Integer.MAX_VALUE);

        BoundSql boundSql = ms.getBoundSql(args[1]);
        List<Object> page = new ArrayList<>();
        // Counting runs unless the parameter's enable flag is exactly Boolean FALSE; the count
        // reuses the original bindings through DefaultParameterHandler.
        if (!Boolean.FALSE.equals(value(meta, enableCountField, true))) {
            try (PreparedStatement ps = executor.getTransaction().getConnection().prepareStatement("SELECT COUNT("
                    + value(meta, countColumnField, countColumn) + ") FROM (" + boundSql.getSql() + ") t")) {
                new DefaultParameterHandler(ms, args[1], boundSql).setParameters(ps);
                ResultSet rs = ps.executeQuery();
                rs.next();
                page = new Page<>(rs.getLong(1));
                // On a zero total the empty Page is returned and the paging query is skipped.
                if (rs.getLong(1) == 0 && skipQueryIfCountEqualsZero) {
                    return page;
                }
            }
        }

        // Parameter mappings are copied into a new list so that appending the two paging mappings
        // leaves the original BoundSql unchanged.
        BoundSql pageSql = new BoundSql(ms.getConfiguration(), (dialect != null ? dialect : sqlDialect)
                .pagingSql(boundSql.getSql()), new ArrayList<>(boundSql.getParameterMappings()), args[1]);
        // Additional parameters are copied so that values bound only at SQL build time still
        // resolve.
        boundSql.getAdditionalParameters().forEach(pageSql::setAdditionalParameter);
        pageSql.setAdditionalParameter("_offset", offset);
        pageSql.setAdditionalParameter("_rows", rows);
        // Added after the existing mappings, so _offset and _rows fill the last two placeholders
        // in the appended clause.
        List.of("_offset", "_rows").forEach(name -> pageSql.getParameterMappings()
                .add(new ParameterMapping.Builder(ms.getConfiguration(), name, Integer.class).build()));
        // The cache key comes from pageSql, so each page is cached separately; the result is a
        // Page only if counting ran.
        page.addAll(executor.query(ms, args[1], (RowBounds) args[2], (ResultHandler<?>) args[3],
                executor.createCacheKey(ms, args[1], (RowBounds) args[2], pageSql), pageSql));
        return page;
    }

    // Falls back to the default when the property is absent or null.
    private static Object value(MetaObject meta, String field, Object defaultValue) {
        return meta.hasGetter(field) && meta.getValue(field) != null ? meta.getValue(field) : defaultValue;
    }

    private static int value(MetaObject meta, String field, int defaultValue, int max) {
        // Values above max are clamped; a non-numeric value fails the Number cast.
        return Math.min(((Number) value(meta, field, defaultValue)).intValue(), max);
    }
}
