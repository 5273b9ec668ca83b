// Stand-in for the Baidu map SDK's OverlayOptions: describes an overlay before it is added.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Overlay addTo(BaiduMap map);
}
