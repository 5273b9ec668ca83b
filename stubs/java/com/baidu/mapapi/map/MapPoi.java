// Stand-in for the Baidu map SDK's MapPoi. The stand-in map draws no POIs, so none is ever made.
package com.baidu.mapapi.map;

public class MapPoi {
}
