/*
 * Parses topic entries from JSON and wraps a page of them together with paging data and an
 * optional title and type. The constructor reads every key as optional, so a partial topic still
 * parses. constructWapperTopic requires the list and the three paging keys and passes the results
 * to TopicWapper.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topic implements Serializable {
	private static final long	serialVersionUID	= 8634718257088760461L;
	
	/** 主题ID */
	int							id;
	/** 标签ID */
	int tagId;

	/** 主题名称 */
	String						word;
	
	/** 话题关注数 */
	int							cntFollow;
	
	/** 是否关注 */
	boolean						isFollowed;
	
	
	/**
	 * Absent or null keys leave id and tagId at 0, word null, cntFollow 0 and isFollowed false.
	 */
	public Topic(JSONObject obj) throws Exception {
		if ( !obj.isNull( "id" ) ) {
			this.id = obj.getInt( "id" );
		}

		if ( !obj.isNull( "tag_id" ) ) {
			this.tagId = obj.getInt( "tag_id" );
		}
		
		if ( !obj.isNull( "word" ) ) {
			this.word = obj.getString( "word" );
		}
		
		if ( !obj.isNull( "cnt_follow" ) ) {
			this.cntFollow = obj.getInt( "cnt_follow" );
		}
		
		if ( !obj.isNull( "is_followed" ) ) {
			this.isFollowed = obj.getBoolean( "is_followed" );
		}
	}
	

	/**
	 * Any missing required key or failing item is rewrapped as a checked Exception and no partial
	 * page is returned.
	 */
	public static TopicWapper constructWapperTopic(JSONObject json) throws Exception {
		try {
			final JSONArray topicArr = json.getJSONArray( "list" );
			final int size = topicArr.length();
			final List<Topic> topics = new ArrayList<Topic>();
			
			for ( int i = 0; i < size; i++ ) {
				topics.add( new Topic( topicArr.getJSONObject( i ) ) );
			}
			
			final int page = json.getInt( "p" );
			final int totalpage = json.getInt( "totalpage" );
			final int searchid = json.getInt( "searchid" );
			
			// title and type default to null when absent, unlike sincetime in the other wrappers,
			// which defaults to an empty string.
			String title = null;
			if ( ! json.isNull( "title" ) ) {
				title = json.getString( "title" );
			}
			
			String type = null;
			if ( ! json.isNull( "type" ) ) {
				type = json.getString( "type" );
			}
			
			return new TopicWapper( topics, page, totalpage, searchid, title, type );
		} catch ( final Exception e ) {
			throw new Exception( e );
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
	

	public int getTagId() {
		return tagId;
	}
	

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}
	

	public int getCntFollow() {
		return cntFollow;
	}
	

	public void setCntFollow(int cntFollow) {
		this.cntFollow = cntFollow;
	}
	

	/**
	 * False both when the topic is not followed and when is_followed was missing from the JSON.
	 */
	public boolean isFollowed() {
		return isFollowed;
	}
	

	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}
	
	
}
