package br.com.ralronex.console.utils;

import java.util.List;

import lombok.Data;

/**
 * A slice of results; page counts from 0 and hasNext tells whether another slice follows.
 */
@Data
public class Slice<T> {

    private List<T> content;
    private long page;
    private long size;
    /**
     * hasNext takes the place of a total count; no count of all matches is kept.
     */
    private boolean hasNext;
}
