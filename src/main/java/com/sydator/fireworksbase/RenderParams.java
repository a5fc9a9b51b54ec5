/*
 * Volatile render settings shared between the settings side and the render thread, filled from
 * AppSettings by loadFromSettings. Besides copying fields, it packs the customised display flag
 * and seven user scene flags into one bitmask. When a load produces a mask that differs from the
 * previous one, it raises notifyRendererUserSceneMaskChanged.
 */
package com.sydator.fireworksbase;

public class RenderParams {
    /**
     * Volatile gives each single read or write visibility across threads, but the fields set in
     * loadFromSettings are not updated as one unit, so a reader may see a mix of old and new
     * values.
     */
    public volatile boolean enabled;
    volatile int detailLevel;
    public volatile int quality;

    public volatile float glowLayerIntensity;
    public volatile boolean customisedDisplayFlag;
    public volatile boolean userScene1;
    public volatile boolean userScene2;
    public volatile boolean userScene3;
    public volatile boolean userScene4;
    public volatile boolean userScene5;
    public volatile boolean userScene6;
    public volatile boolean userScene7;
    public volatile int userSceneMask;
    /**
     * Only loadFromSettings sets this true; clearPending lowers it once a frame has been drawn.
     */
    public volatile boolean notifyRendererUserSceneMaskChanged;
    
    public volatile int scene;
    public volatile int cameraMode;
    public volatile int frameSkip;
    public volatile int extraMode;
    public volatile boolean soundFXEnabled;
    public volatile boolean debugOverlay;
    public volatile boolean unusedFlag;
    
    public volatile float wallpaperYOffset;
    public volatile float wallpaperXOffset;
    
    volatile float panDeltaX;
    volatile float panDeltaY;
    
    volatile int settingsHash;
    volatile boolean wallpaperMode;
    volatile boolean lrApp;

    /**
     * Both constructors seed the mask from the current AppSettings and clear the change flag, so
     * the first loadFromSettings reports a change only if the scene settings moved since
     * construction.
     */
    public RenderParams(boolean inWallpaperMode) {
        wallpaperMode = inWallpaperMode;        
        userSceneMask = buildSceneMask();
        notifyRendererUserSceneMaskChanged = false;
    }
    
    public RenderParams() {
        userSceneMask = buildSceneMask();
        notifyRendererUserSceneMaskChanged = false;
    }
    
    // Bit 0 is the customised display flag, bits 1..7 the user scenes
    private int buildSceneMask() {
        int sceneMask = 0;
        // Example: display flag on with only the first and third user scenes on sets bits 0, 1 and
        // 3, giving 1 + 2 + 8 = 11.
        sceneMask = AppSettings.displayTypeOn ? 1 : 0;
        for(int i = 0; i < 7; ++i) {
            int iBit = AppSettings.userScenes[i] ? 1 : 0;
            sceneMask |= (iBit << (i+1));
        }
        return sceneMask;
    }
    
    public void loadFromSettings() {
        lrApp = AppSettings.isInitialized();
        enabled = AppSettings.is32Bit;
        // quality keeps the stored setting, while detailLevel maps a stored 0 to 4 and passes any
        // other value through unchanged.
        quality = detailLevel = AppSettings.detailLevel;
        if (quality == 0) {
            detailLevel = 4;
        }
        scene = AppSettings.sceneIndex;
        cameraMode = AppSettings.cameraMode;
        soundFXEnabled = AppSettings.soundFxOn;
        // The setting is a percentage, so 75 becomes 0.75.
        glowLayerIntensity = AppSettings.glowIntensity / 100.0f;
        
        customisedDisplayFlag = AppSettings.displayTypeOn;
        userScene1 = AppSettings.userScenes[0];
        userScene2 = AppSettings.userScenes[1];
        userScene3 = AppSettings.userScenes[2];
        userScene4 = AppSettings.userScenes[3];
        userScene5 = AppSettings.userScenes[4];
        userScene6 = AppSettings.userScenes[5];
        userScene7 = AppSettings.userScenes[6];
        
        // Nothing here lowers the flag, so once raised it stays set across further loads until
        // clearPending runs.
        if(buildSceneMask() != userSceneMask) {
            notifyRendererUserSceneMaskChanged = true;
        }
        userSceneMask = buildSceneMask();
    }
    
    void clearPending() {
        notifyRendererUserSceneMaskChanged = false;
    }
    
}
