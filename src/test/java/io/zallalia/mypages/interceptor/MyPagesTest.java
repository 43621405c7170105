/*
 * Boots H2-backed applications and checks interceptor registration, paging arithmetic, limits and
 * both count branches through one mapper.
 */
package io.zallalia.mypages.interceptor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.zallalia.mypages.dialect.SqlDialect;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

@SpringBootApplication
class MyPagesTest {

    @Mapper
    interface RangeMapper {
        /**
         * SYSTEM_RANGE yields 1 to 7; min narrows the lower bound.
         */
        @Select("SELECT x FROM SYSTEM_RANGE(1, 7) WHERE x >= COALESCE(#{min}, 1)")
        List<Long> range(Object param);

        default String page(Object param) {
            List<Long> list = range(param);
            // Prefixes the total only when the result is a Page.
            return (list instanceof Page<?> page ? page.getTotal() + " " : "") + list;
        }
    }

    static SpringApplicationBuilder app(String... properties) {
        return new SpringApplicationBuilder(MyPagesTest.class).properties(properties);
    }

    static final RangeMapper DEFAULTS = app("spring.mypages.sql-dialect=mysql").run().getBean(RangeMapper.class);

    // STRICT 不支持 LIMIT
    static final RangeMapper CUSTOM = app("spring.datasource.url=jdbc:h2:mem:s;MODE=STRICT",
            "spring.mypages.sql-dialect=mysql", "spring.mypages.default-size=3", "spring.mypages.max-page=2")
            .initializers(c -> c.getBeanFactory().registerSingleton("dialect", SqlDialect.POSTGRESQL))
            .run().getBean(RangeMapper.class);

    @Test
    void startup() {
        assertThat(app("spring.mypages.sql-dialect=mysql").run().getBean(SqlSessionFactory.class).getConfiguration()
                .getInterceptors()).singleElement().isInstanceOf(PaginationInterceptor.class);
        // Startup fails when no dialect is configured.
        assertThatThrownBy(() -> app().run()).rootCause().hasMessage("SqlDialect is required.");
        assertThat(app("spring.mypages.enabled=false").run().getBeansOfType(PaginationInterceptor.class)).isEmpty();
    }

    @Test
    void pages() {
        // With min 2 there are 6 rows (2 to 7); page 3, size 2 gives offset 4, so rows 6 and 7.
        assertThat(DEFAULTS.page(Map.of("min", 2, "page", 3, "size", 2))).isEqualTo("6 [6, 7]");
        // Offset 1 with 2 rows skips 1, giving 2 and 3.
        assertThat(DEFAULTS.page(Map.of("offset", 1, "rows", 2))).isEqualTo("7 [2, 3]");
        // In CUSTOM, page 5 is capped to 2 and default size is 3, so offset 3 gives 4, 5, 6; its
        // registered POSTGRESQL bean replaces the mysql property.
        assertThat(CUSTOM.page(Map.of("page", 5))).isEqualTo("7 [4, 5, 6]");
        // A null parameter has no paging properties, so the query runs unpaged.
        assertThat(CUSTOM.page(null)).isEqualTo("[1, 2, 3, 4, 5, 6, 7]");
    }

    @Test
    void countBranches() {
        // Counting disabled returns a plain list without a total.
        assertThat(DEFAULTS.page(Map.of("size", 2, "enableCount", false))).isEqualTo("[1, 2]");
        // COUNT(NULLIF(x, x)) counts only nulls, giving 0, so the paging query is skipped.
        assertThat(DEFAULTS.page(Map.of("page", 1, "countColumn", "NULLIF(x, x)"))).isEqualTo("0 []");
    }
}
