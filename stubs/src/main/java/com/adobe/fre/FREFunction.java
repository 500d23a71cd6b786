// Stand-in for Adobe AIR's FlashRuntimeExtensions: a function of a native extension that
// ActionScript calls by name through its context.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
