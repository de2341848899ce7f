package com.lorveno.heimdall.core.token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * One page of items. Pages are numbered from 1.
 *
 * @param <T> item type
 */
@Getter
@ToString
public class PageModel<T> {

    private int pageNumber;

    private int pageSize;

    private long total;

    private List<T> items = Collections.emptyList();

    /**
     * An empty page
     */
    public PageModel() {
    }

    /**
     * @param all        every item, in order
     * @param pageNumber page number, from 1
     * @param pageSize   items per page
     */
    public PageModel(Collection<T> all, int pageNumber, int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.total = all.size();
        List<T> list = new ArrayList<>(all);
        // For example, page 3 of size 10 starts at index 20. A page number of 0 or less starts at
        // index 0.
        int from = Math.max(0, (pageNumber - 1) * pageSize);
        // A pageSize of 0 or less, or a start past the end, leaves items empty while total still
        // counts everything.
        if (pageSize > 0 && from < list.size()) {
            this.items = new ArrayList<>(list.subList(from, Math.min(list.size(), from + pageSize)));
        }
    }
}
