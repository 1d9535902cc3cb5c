// Stands in for the map SDK (a renderer that cannot be had here).
package com.skobbler.ngx;

public class SKMapsInitSettings {
}
