/*
 * Holds one page of Subject results along with its page number, total page count, search id and
 * sincetime, exactly as Subject.constructWapperSubject passed them.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.List;

public class SubjectWapper implements Serializable {
	private static final long	serialVersionUID	= 2531039718091978246L;
	
	private List<Subject>		subjects;
	private int					page;
	private int					totalPage;
	private int						searchId;
	private String sincetime;
	
	
	/**
	 * The constructor takes totalpage before searchid and stores the list reference without
	 * copying it.
	 */
	public SubjectWapper(final List<Subject> subjects, final int page, final int totalpage, final int searchid,
			String sincetime) {
		this.subjects = subjects;
		this.page = page;
		this.searchId = searchid;
		this.totalPage = totalpage;
		this.sincetime = sincetime;
	}
	

	public List<Subject> getSubjects() {
		return this.subjects;
	}
	

	public int getPage() {
		return this.page;
	}
	

	public int getTotalPage() {
		return this.totalPage;
	}
	

	public int getSearchId() {
		return this.searchId;
	}
	

	public void setSubjects(List<Subject> subjects) {
		this.subjects = subjects;
	}
	

	public void setPage(int page) {
		this.page = page;
	}
	

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
	

	public void setSearchId(int searchId) {
		this.searchId = searchId;
	}


	/**
	 * An empty string, not null, when the response carried no sincetime.
	 */
	public String getSincetime() {
		return sincetime;
	}


	public void setSincetime(String sincetime) {
		this.sincetime = sincetime;
	}
	
	
}
