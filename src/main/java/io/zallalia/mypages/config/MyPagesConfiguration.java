/*
 * Spring Boot auto-configuration that builds one PaginationInterceptor from MyPagesProperties and
 * an optional Dialect bean, then plugs it into every SqlSessionFactory in the context. It applies
 * only when a SqlSessionFactory bean exists and spring.mypages.enabled is not set to false; a
 * missing property counts as enabled. The bean method stores the interceptor it builds in a field.
 * afterSingletonsInstantiated runs once all singletons exist and reads that field, so registration
 * happens only when this class created the interceptor itself.
 */
package io.zallalia.mypages.config;

import io.zallalia.mypages.dialect.Dialect;
import io.zallalia.mypages.interceptor.PaginationInterceptor;
import io.zallalia.mypages.properties.MyPagesProperties;

import java.util.List;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.boot.autoconfigure.MybatisAutoConfiguration;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnBean(SqlSessionFactory.class)
@ConditionalOnProperty(prefix = "spring.mypages", value = "enabled", matchIfMissing = true)
@EnableConfigurationProperties(MyPagesProperties.class)
@AutoConfigureAfter(MybatisAutoConfiguration.class)// MyPagesConfiguration 需要在 MybatisAutoConfiguration 之后进行
public class MyPagesConfiguration implements SmartInitializingSingleton {

    @Autowired
    private MyPagesProperties properties;

    /**
     * Iterating the provider yields every SqlSessionFactory bean, so a context with several
     * factories gets the interceptor added to each one.
     */
    @Autowired(required = false)
    private ObjectProvider<SqlSessionFactory> sqlSessionFactoryList;

    /**
     * Optional; either this bean or a configured sqlDialect must be present.
     */
    @Autowired(required = false)
    private Dialect dialect;

    /**
     * Set only by createPaginationInterceptor. It stays null when ConditionalOnMissingBean skips
     * that method because another PaginationInterceptor bean exists, and then no registration is
     * done.
     */
    private PaginationInterceptor interceptor;

    @Bean
    @ConditionalOnMissingBean// 有且只能有一个 PaginationInterceptor Bean 存在实例（若开发者只要实现自定义的 PaginationInterceptor 则此处不进行 Bean 实例化）
    public PaginationInterceptor createPaginationInterceptor() {

        // Fails at bean creation rather than at the first paged query.
        if (properties.getSqlDialect() == null && dialect == null) {
            throw new IllegalArgumentException("SqlDialect is required.");
        }

        PaginationInterceptor interceptor = new PaginationInterceptor();

        // 基础
        if (properties.getSqlDialect() != null) {
            interceptor.sqlDialect(properties.getSqlDialect());
        }

        if (dialect != null) {
            interceptor.dialect(dialect);
        }

        if (properties.getCountColumn() != null) {
            interceptor.countColumn(properties.getCountColumn());
        }

        // Field names are applied only as a pair; setting just the page name or just the size name
        // is ignored.
        if (properties.getPageFieldName() != null && properties.getSizeFieldName() != null) {
            interceptor.pagingFields(properties.getPageFieldName(), properties.getSizeFieldName());
        }

        // Same pairing rule: offset without rows, or rows without offset, is ignored.
        if (properties.getOffsetFieldName() != null && properties.getRowsFieldName() != null) {
            interceptor.offsetRowsFields(properties.getOffsetFieldName(), properties.getRowsFieldName());
        }

        // 高级
        if (properties.getCountColumnFieldName() != null) {
            interceptor.countColumnField(properties.getCountColumnFieldName());
        }

        if (properties.getEnableCountFieldName() != null) {
            interceptor.enableCountField(properties.getEnableCountFieldName());
        }

        // A null property means unset, so the interceptor keeps its own value for every option not
        // configured.
        if (properties.getSkipQueryIfCountEqualsZero() != null) {
            interceptor.skipQueryIfCountEqualsZero(properties.getSkipQueryIfCountEqualsZero());
        }

        if (properties.getDefaultPage() != null) {
            interceptor.defaultPage(properties.getDefaultPage());
        }

        if (properties.getDefaultSize() != null) {
            interceptor.defaultSize(properties.getDefaultSize());
        }

        if (properties.getMaxPage() != null) {
            interceptor.maxPage(properties.getMaxPage());
        }

        if (properties.getMaxSize() != null) {
            interceptor.maxSize(properties.getMaxSize());
        }

        this.interceptor = interceptor;
        return interceptor;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // 注入
        if (interceptor != null) {
            for (SqlSessionFactory sqlSessionFactory : sqlSessionFactoryList) {

                // 遍历已有插件列表，如果未发现 PaginationInterceptor 的实例才进行设置，避免重复配置
                boolean flag = true;
                List<Interceptor> interceptors = sqlSessionFactory.getConfiguration().getInterceptors();
                for (Object o : interceptors) {
                    // The check compares exact classes, so an instance of a PaginationInterceptor
                    // subclass in the list does not count, and this interceptor is still added
                    // beside it.
                    if (o != null && PaginationInterceptor.class == o.getClass()) {
                        flag = false;
                        break;
                    }
                }

                if (flag) {
                    // The same interceptor instance is shared by all factories it is added to.
                    sqlSessionFactory.getConfiguration().addInterceptor(interceptor);
                }
            }
        }
    }
}
