/*
 * Parses keyword entries, each an id and a word, from JSON and gathers them into a KeywordWapper.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Keyword implements Serializable {
    private static final long serialVersionUID = -2254910432455274619L;

    int id;
    String word;


    /**
     * Unlike Interview, neither key is checked first: a missing "id" or "word" makes getInt or
     * getString throw.
     */
    public Keyword(JSONObject json) throws Exception {
        id = json.getInt("id");
        word = json.getString("word");
    }


    /**
     * Reads the "keyword" array and builds one Keyword per element in order; any failure,
     * including a missing array, is rethrown wrapped in a new Exception.
     */
    public static KeywordWapper constructWapperKeyword(JSONObject json) throws Exception {
        try {
            JSONArray keywordArr = json.getJSONArray("keyword");
            int size = keywordArr.length();
            List<Keyword> keywords = new ArrayList<Keyword>();
            for (int i = 0; i < size; i++) {
                keywords.add(new Keyword(keywordArr.getJSONObject(i)));
            }
            KeywordWapper wapper = new KeywordWapper(keywords);
            return wapper;
        } catch (Exception e) {
            throw new Exception(e);
        }
    }


    public int getId() {
        return id;
    }


    public void setId(int id) {
        this.id = id;
    }


    public String getWord() {
        return word;
    }


    public void setWord(String word) {
        this.word = word;
    }

}
