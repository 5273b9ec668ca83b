/*
 * Plain data holder of eleven String fields with getters and setters and no checks or conversion.
 * The only logic is plain assignment and return.
 */
package com.bratavik.hyr.ndriver.main.entity;

/**
*
* 描述 主页的数目和钱包的数量
*/


public class IndexInfo {

	/**
	 * Counts are stored as strings, not numbers, so callers must parse them and handle null for
	 * any field never set. Names mix snake_case and camelCase; coins_total has the same spelling
	 * as the JSON key WebActivity reads.
	 */
	private String snatched_goods_count;
	private String published_goods_count;
	private String complaint_total;
	private String appraise_total;
	private String appraise_good_total;
	private String coins_total;
	private String totalTruck;
	private String totalFinished;
	private String totalDoing;
	private String totalGoods;
	private String totalDealGoods;

	/**
	 * Getters return the stored reference unchanged. Nothing turns an unset field into zero or an
	 * empty string, and setters accept null.
	 */
	public String getSnatched_goods_count() {
		return snatched_goods_count;
	}

	public void setSnatched_goods_count(String snatched_goods_count) {
		this.snatched_goods_count = snatched_goods_count;
	}

	public String getPublished_goods_count() {
		return published_goods_count;
	}

	public void setPublished_goods_count(String published_goods_count) {
		this.published_goods_count = published_goods_count;
	}

	public String getComplaint_total() {
		return complaint_total;
	}

	public void setComplaint_total(String complaint_total) {
		this.complaint_total = complaint_total;
	}

	public String getAppraise_total() {
		return appraise_total;
	}

	public void setAppraise_total(String appraise_total) {
		this.appraise_total = appraise_total;
	}

	public String getAppraise_good_total() {
		return appraise_good_total;
	}

	public void setAppraise_good_total(String appraise_good_total) {
		this.appraise_good_total = appraise_good_total;
	}

	public String getCoins_total() {
		return coins_total;
	}

	public void setCoins_total(String coins_total) {
		this.coins_total = coins_total;
	}

	public String getTotalFinished() {
		return totalFinished;
	}

	public void setTotalFinished(String totalFinished) {
		this.totalFinished = totalFinished;
	}

	public String getTotalDoing() {
		return totalDoing;
	}

	public void setTotalDoing(String totalDoing) {
		this.totalDoing = totalDoing;
	}

	public String getTotalGoods() {
		return totalGoods;
	}

	public void setTotalGoods(String totalGoods) {
		this.totalGoods = totalGoods;
	}

	public String getTotalTruck() {
		return totalTruck;
	}

	public void setTotalTruck(String totalTruck) {
		this.totalTruck = totalTruck;
	}

	public String getTotalDealGoods() {
		return totalDealGoods;
	}

	public void setTotalDealGoods(String totalDealGoods) {
		this.totalDealGoods = totalDealGoods;
	}

}
