/*
 * Entity mapped by the @Table annotation to hyr_sign, holding one points record: an id, an int
 * source type with separate display text, and the coin amount and creation time, both stored as
 * strings; each field has a plain getter and setter.
 */
package com.bratavik.hyr.ndriver.setting.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;

@Table(name = "hyr_sign")
public class Sign {
	private String id;
	private int fromtype;//积分来源类型
	
	private String coins; //积分
	private String createtime;//积分获得时间
	
	/**
	 * Filled through its own setter; nothing here derives it from fromtype, so callers must keep
	 * the two in step.
	 */
	private String fromtype_text;//来源说明
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getFromtype() {
		return fromtype;
	}
	public void setFromtype(int fromtype) {
		this.fromtype = fromtype;
	}
	public String getFromtype_text() {
		return fromtype_text;
	}
	public void setFromtype_text(String fromtype_text) {
		this.fromtype_text = fromtype_text;
	}
	public String getCoins() {
		return coins;
	}
	public void setCoins(String coins) {
		this.coins = coins;
	}
	public String getCreatetime() {
		return createtime;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
	
}
