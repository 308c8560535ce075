/*
 * Parses system messages from JSON and wraps a page of them with paging data. The constructor
 * reads every key as optional and uses parseCommentDate, inherited from BaseEntity, for the send
 * time. constructWapper returns null when the response has no list; otherwise it also requires the
 * paging keys before building a SystemMessageWapper.
 */
package com.dravivex.mamaweibao.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMessage extends BaseEntity implements Serializable {

	private static final long	serialVersionUID	= 562992473997727357L;

	private int				id;
	private EEBOUser fromUser;
	private EEBOUser toUser;
	private String content;
	private Date date;

	/**
	 * Missing keys leave id at 0 and the users and content null; the sender and recipient objects
	 * are parsed by EEBOUser.
	 */
	public SystemMessage(JSONObject json) throws Exception {

		if ( ! json.isNull( "id" ) ) {
			this.id = json.getInt( "id" );
		}

		if ( ! json.isNull( "from_user" ) ) {
			this.fromUser = new EEBOUser( json.getJSONObject( "from_user" ) );
		}

		if ( ! json.isNull( "to_user" ) ) {
			this.toUser = new EEBOUser( json.getJSONObject( "to_user" ) );
		}

		if ( ! json.isNull( "content" ) ) {
			this.content = json.getString( "content" );
		}

		if ( !json.isNull( "send_at" ) ) {
			final String addDtStr = json.getString( "send_at" );
			// TextUtils.isEmpty is true for an empty string, so "send_at": "" takes the same
			// fallback as a missing key: the time of parsing, not a server time.
			if ( ! TextUtils.isEmpty( addDtStr ) ) {
				this.date = parseCommentDate( addDtStr );
			} else {
				this.date = new Date();
			}
		} else {
			this.date = new Date();
		}
	}

	/**
	 * A missing or null "list" returns null rather than throwing; when the list exists, p,
	 * totalpage and searchid are required and any failure is rewrapped as a checked Exception.
	 */
	public static SystemMessageWapper constructWapper(JSONObject json) throws Exception {
		try {

			if (!json.isNull("list")){
				JSONArray messagetArr = json.getJSONArray("list");
				int size = messagetArr.length();
				List<SystemMessage> systemMessages = new ArrayList<SystemMessage>();

				for ( int i = 0; i < size; i++ ) {
					systemMessages.add( new SystemMessage( messagetArr.getJSONObject( i ) ) );
				}

				final int page = json.getInt("p");
				final int totalpage = json.getInt("totalpage");
				final int searchid = json.getInt("searchid");

				String sincetime = "";
				if ( ! json.isNull( "sincetime" ) ) {
					sincetime = json.getString( "sincetime" );
				}

				return new SystemMessageWapper( systemMessages, page, totalpage, searchid, sincetime );
			}else {
				return null;
			}
		} catch ( final Exception e ) {
			throw new Exception(e);
		}

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public EEBOUser getFromUser() {
		return fromUser;
	}

	public void setFromUser(EEBOUser fromUser) {
		this.fromUser = fromUser;
	}

	public EEBOUser getToUser() {
		return toUser;
	}

	public void setToUser(EEBOUser toUser) {
		this.toUser = toUser;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
