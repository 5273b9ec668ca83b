// Stand-in for the Baidu search SDK's PlanNode: a route end given as city and place name.
package com.baidu.mapapi.search.route;

public class PlanNode {
	final String city;
	final String place;

	private PlanNode(String city, String place) {
		this.city = city;
		this.place = place;
	}

	public static PlanNode withCityNameAndPlaceName(String city, String place) {
		return new PlanNode(city, place);
	}
}
