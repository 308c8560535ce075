/*
 * Parses thread comments from JSON, either as a plain list under "comments" or as a page under
 * "list" with paging data. Both paths build each entry through the JSON constructor, which treats
 * every key as optional and falls back to the current time for the date. A second constructor sets
 * all fields directly with no parsing.
 */
package com.dravivex.mamaweibao.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadComment extends BaseEntity implements Serializable {
	private static final long	serialVersionUID	= 6386294293141901862L;
	private int					id;
	private int					thread_id;
	private EEBOUser			user;
	private boolean				isremoved;
	private String				content;
	private Date				date;
	
	
	/**
	 * Stores the given values as they are, with no null checks, so a null date stays null here,
	 * unlike the JSON path.
	 */
	public ThreadComment(int id, int thread_id, EEBOUser user, boolean isremoved, String content, Date date) {
		this.id = id;
		this.thread_id = thread_id;
		this.user = user;
		this.isremoved = isremoved;
		this.content = content;
		this.date = date;
	}
	

	/**
	 * Missing keys leave numbers at 0, isremoved false and user and content null; a missing, null
	 * or empty "date" becomes the time of parsing, otherwise parseCommentDate from BaseEntity
	 * converts it.
	 */
	public ThreadComment(JSONObject json) throws Exception {
		
		if ( !json.isNull( "id" ) ) {
			this.id = json.getInt( "id" );
		}
		
		if ( !json.isNull( "thread_id" ) ) {
			this.thread_id = json.getInt( "thread_id" );
		}
		
		if ( !json.isNull( "user" ) ) {
			this.user = new EEBOUser( json.getJSONObject( "user" ) );
		}
		
		if ( !json.isNull( "isremoved" ) ) {
			this.isremoved = json.getBoolean( "isremoved" );
		}
		
		if ( !json.isNull( "content" ) ) {
			this.content = json.getString( "content" );
		}
		
		if ( !json.isNull( "date" ) ) {
			final String addDtStr = json.getString( "date" );
			if ( !TextUtils.isEmpty( addDtStr ) ) {
				this.date = parseCommentDate( addDtStr );
			}else{
				this.date = new Date();
			}
		}else{
			this.date = new Date();
		}
	}
	

	/**
	 * Returns null when "comments" is absent. The check uses has, so a "comments" key holding JSON
	 * null passes it and getJSONArray then throws. Exceptions here propagate unwrapped.
	 */
	public static List<ThreadComment> getThreadComments(JSONObject json) throws Exception {
		if ( ! json.has( "comments" ) ) return null;
		JSONArray arr = json.getJSONArray( "comments" );
		int length = arr.length();
		List<ThreadComment> threadComments = new ArrayList<ThreadComment>(length);
		for (int i = 0; i < length; i++) {
			// Each element is cast directly, so a non-object element throws ClassCastException
			// instead of a JSONException.
			JSONObject obj = (JSONObject) arr.get( i );
			threadComments.add( new ThreadComment(obj ));
		}
		
		return threadComments;
	}
	

	public static ThreadCommentWapper constructWapperComment(JSONObject json) throws Exception {
		try {
			
			// has rather than isNull: a present but null "list" is not treated as absent and fails
			// in getJSONArray, which is rewrapped below.
			if ( ! json.has( "list" ) ) {
				return null;
			}
			
			final JSONArray arr = json.getJSONArray( "list" );
			final int length = arr.length();
			
			final List<ThreadComment> threadComments = new ArrayList<ThreadComment>( length );
			
			for ( int i = 0; i < length; i++ ) {
				JSONObject obj = (JSONObject) arr.get( i );
				threadComments.add( new ThreadComment( obj ) );
			}
			
			// These paging keys are required once the list is present; a missing one discards
			// every comment already parsed.
			final int page = json.getInt( "p" );
			final int totalpage = json.getInt( "totalpage" );
			final int searchid = json.getInt( "searchid" );
			
			String sincetime = "";
			if ( ! json.isNull( "sincetime" ) ) {
				sincetime = json.getString( "sincetime" );
			}			
			
			return new ThreadCommentWapper( threadComments, page, totalpage, searchid, sincetime );
			
		} catch ( final Exception e ) {
			throw new Exception( e );
		}
		
	}
	

	public int getId() {
		return this.id;
	}
	

	public int getThread_id() {
		return this.thread_id;
	}
	

	public EEBOUser getUser() {
		return this.user;
	}
	

	public boolean isIsremoved() {
		return this.isremoved;
	}
	

	public String getContent() {
		return this.content;
	}
	

	public Date getDate() {
		return this.date;
	}
	

	public void setId(int id) {
		this.id = id;
	}
	

	public void setThread_id(int thread_id) {
		this.thread_id = thread_id;
	}
	

	public void setUser(EEBOUser user) {
		this.user = user;
	}
	

	public void setIsremoved(boolean isremoved) {
		this.isremoved = isremoved;
	}
	

	public void setContent(String content) {
		this.content = content;
	}
	

	public void setDate(Date date) {
		this.date = date;
	}
}
