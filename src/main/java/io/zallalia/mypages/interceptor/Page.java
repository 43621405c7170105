/*
 * A list holding one page of rows plus the total row count reported by the count query.
 */
package io.zallalia.mypages.interceptor;

import java.util.ArrayList;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class Page<E> extends ArrayList<E> {

    private final long total;
}
