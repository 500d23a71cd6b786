// Stand-in for Adobe AIR's FlashRuntimeExtensions: the class AIR loads for a native extension;
// it creates the extension's contexts.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
