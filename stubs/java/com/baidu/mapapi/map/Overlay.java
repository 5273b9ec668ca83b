// Stand-in for the Baidu map SDK's Overlay: something drawn on the map (here only Marker).
package com.baidu.mapapi.map;

public abstract class Overlay {
}
