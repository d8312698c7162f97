/*
 * A manifest entry as a package name and its listed version; getPatchFile names its download
 * pkg.apk, and upgrade records the listed version as installed.
 */
package net.jaltador.small;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * 清单中的一个插件包
 */
public class Bundle {

    private final String pkg;
    private final int version;

    Bundle(String pkg, int version) {
        this.pkg = pkg;
        this.version = version;
    }

    public File getPatchFile() {
        return new File(UpgradeManager.DOWNLOAD_DIR, pkg + ".apk");
    }

    /**
     * 记录清单版本为已安装版本
     */
    public void upgrade() throws JSONException, IOException {
        Small.setBundleVersion(pkg, version);
    }
}
