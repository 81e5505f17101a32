/*
 * Keeps the whole server settings object as one JSON string under REF_SETTING_OBJ in
 * SERVER_SETTING_PREFERENCES, written with SharedPreferences apply.
 */
package com.zalrotia.sdk.preferences;

import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

@SaveOption(SaveMode.APPLY)
@FilePreferences("SERVER_SETTING_PREFERENCES")
public interface ServerSettingPrefs {

    @KeyByString("REF_SETTING_OBJ")
    void setSettings(String jsonSettings);

    @KeyByString("REF_SETTING_OBJ")
    String getSettings();
}
