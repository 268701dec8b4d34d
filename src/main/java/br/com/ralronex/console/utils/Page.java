package br.com.ralronex.console.utils;

import java.util.List;

import lombok.Data;

/**
 * A page of results; page counts from 0 and totalElements counts every match.
 */
@Data
public class Page<T> {

    private List<T> content;
    private long page;
    private long size;
    /**
     * totalElements can exceed the size of content: page 0 of size 1 holds one item out of two.
     */
    private long totalElements;
}
