/*
 * Builds Subject entries from JSON and wraps one page of them with paging data. Unlike the other
 * entities here, the constructor treats every key as required, so one incomplete item makes the
 * whole page fail. constructWapperSubject parses the "list" array item by item, then reads the
 * page number, total pages and search id, and passes everything to SubjectWapper.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Subject implements Serializable {
	private static final long	serialVersionUID	= -1151468241421506000L;
	
	private long				id;
	private String				title;
	private String				imgUrl;
	private String				description;
	private String				lastUpdateTime;
	private String				countInfo;
	
	
	/**
	 * All six keys are required; getLong and getString throw a JSONException for a missing key,
	 * which propagates to the caller.
	 */
	public Subject(JSONObject json) throws Exception {
		this.id = json.getLong( "id" );
		this.title = json.getString( "title" );
		this.imgUrl = json.getString( "imgurl" );
		// The JSON key "abstract" fills description, and "lastup" below fills lastUpdateTime, so
		// server key names differ from field names.
		this.description = json.getString( "abstract" );
		this.lastUpdateTime = json.getString( "lastup" );
		this.countInfo = json.getString( "countinfo" );
	}
	

	/**
	 * Requires list, p, totalpage and searchid; any missing key, or any failing item, is rewrapped
	 * as a checked Exception and no partial page is returned.
	 */
	public static SubjectWapper constructWapperSubject(JSONObject json) throws Exception {
		try {
			final JSONArray subjectArr = json.getJSONArray( "list" );
			final int size = subjectArr.length();
			final List<Subject> subjects = new ArrayList<Subject>();
			
			for ( int i = 0; i < size; i++ ) {
				subjects.add( new Subject( subjectArr.getJSONObject( i ) ) );
			}
			
			final int page = json.getInt( "p" );
			final int totalpage = json.getInt( "totalpage" );
			final int searchid = json.getInt( "searchid" );
			
			// sincetime defaults to an empty string when absent or JSON null.
			String sincetime = "";
			if ( ! json.isNull( "sincetime" ) ) {
				sincetime = json.getString( "sincetime" );
			}
			
			return new SubjectWapper( subjects, page, totalpage, searchid, sincetime );
		} catch ( final Exception e ) {
			throw new Exception( e );
		}
		
	}
	

	public long getId() {
		return this.id;
	}
	

	public String getTitle() {
		return this.title;
	}
	

	public String getImgUrl() {
		return this.imgUrl;
	}
	

	public String getDescription() {
		return this.description;
	}
	

	public String getLastUpdateTime() {
		return this.lastUpdateTime;
	}
	

	public String getCountInfo() {
		return this.countInfo;
	}
	

	public void setId(long id) {
		this.id = id;
	}
	

	public void setTitle(String title) {
		this.title = title;
	}
	

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	

	public void setDescription(String description) {
		this.description = description;
	}
	

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	

	public void setCountInfo(String countInfo) {
		this.countInfo = countInfo;
	}
	
}
