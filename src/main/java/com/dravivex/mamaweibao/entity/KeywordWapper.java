/*
 * Holds the keyword list from Keyword.constructWapperKeyword; it has no accessors.
 */
package com.dravivex.mamaweibao.entity;

import java.util.List;

public class KeywordWapper {
    List<Keyword> keywords;

    public KeywordWapper(List<Keyword> keywords) {
        this.keywords = keywords;
    }


}
