/*
 * Keeps two persisted configuration files, a core one and a business one, each a map from section
 * name to a key/value map and each guarded by its own lock. The eager singleton loads the core
 * file on construction and pushes a copy of its sections to the ConfigStore and
 * BusinessConfigStore. The business file is loaded lazily on first use. updateConfig decodes raw
 * byte sections on a background task, merges a fixed set of sections into the core file and every
 * section into the business file, and rewrites the files. It then hands a copy of the whole
 * business config to both stores and to the Observable observers.
 */
package ralraro.config;

import android.content.Context;
import android.util.Log;

import ralraro.common.TaskExecutor;
import ralraro.log.Log2;
import ralraro.trace.PerfLogger;

import com.qq.jce.wup.UniAttribute;
import com.tencent.base.Global;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

/**
 * 配置服务类。支持配置项的获取、并存储在本地文件中。
 * 
 * <p>主要功能:
 * <ul>
 * <li>实现从配置文件中获取配置项。
 * <li>实现配置项的更新。
 * <li>支持配置项的本地存储
 * </ul>
 * 
 */

public class ConfigManager extends Observable {

  /**
   * 配置项
   */

  ConfigStore configStore = null;

  /**
   * 配置项
   */
  BusinessConfigStore businessStore = null;

  /** 配置文件文件名 */
  String busiFileName = "wns_configBusiV1";
  /**
   * Both names are bare file names, resolved by openFileInput and openFileOutput inside the app's
   * private files directory.
   */
  String wnsFileName = "wns_configWnsV1";

  /**
   * Built when the class initializes, so Global must already hold a context by then; otherwise
   * context stays null and both configs start empty and are never written.
   */
  private static ConfigManager INSTANCE = new ConfigManager();

  /**
   * 获得配置服务类实例
   */
  public static ConfigManager getInstance() {
    return INSTANCE;
  }

  /**
   * 禁用默认的构造方法
   */
  private ConfigManager() {
    long startMs = System.currentTimeMillis();
    configStore = new ConfigStore();
    businessStore = new BusinessConfigStore();
    // Loads the core file; calling attachContext again later rereads it and dispatches its
    // sections once more.
    attachContext();
    long endMs = System.currentTimeMillis();
    PerfLogger.log("ConfigManager init=" + (endMs - startMs));
  }

  /**
   * 初始化, 读取本地配置文件
   */
  public void attachContext() {
    // With a null context, readConfigFile returns null and writeConfigFile skips writing, so the
    // manager works purely in memory.
    this.context = Global.getContext();
    loadWnsConfig();
  }

  /**
   * 上下文
   */
  Context context = null;

  /**
   * The file is read and copied under wnsLock, but dispatch runs after the lock is released, so
   * store updates never hold wnsLock.
   */
  private void loadWnsConfig() {
    Map sections = null;
    synchronized (this.wnsLock) {
      wnsConfig = readConfigFile(wnsFileName, context);
      if (null != wnsConfig) {
        // copySections returns null for an empty section map, so dispatchConfig does nothing when
        // the file had no sections.
        sections = copySections(wnsConfig.sections);
        Log2.info("ConfigManager", "config file exists!");

      } else {
        // A missing, unreadable or wrong-format file gives an empty config with version 0 and an
        // empty name.
        wnsConfig = new ConfigFile();
        Log2.error("ConfigManager", "config file not exists!");
      }
    }
    
    dispatchConfig(sections);
  }

  /**
   * wns config lock
   */
  private Object wnsLock = new Object();
  /**
   * 配置项
   */
  private ConfigFile wnsConfig;

  /*
   * 业务配置
   */
  private Object busiLock = new Object();
  private ConfigFile busiConfig;

  /**
   * Lazy loader; it is called while busiLock is already held, which works because Java monitors
   * are reentrant.
   */
  private void ensureBusiConfig() {
    synchronized (busiLock) {
      if (this.busiConfig == null) {
        loadBusiConfig();
      }
    }
  }

  private void loadBusiConfig() {
    synchronized (busiLock) {
      busiConfig = readConfigFile(busiFileName, context);
      if (null != busiConfig) {
        Log2.info("ConfigManager", "busi config file exists!");
      } else {
        busiConfig = new ConfigFile();
        Log2.error("ConfigManager", "busi config file not exists!");
      }
    }
  }

  /**
   * Reads under wnsLock, so it reflects the last applied update even if writing the file failed.
   */
  public String getConfigName() {
    String ret;
    synchronized (wnsLock) {
      ret = wnsConfig.configName;
    }

    return ret;
  }

  public int getConfigVersion() {
    int ver;
    synchronized (wnsLock) {
      ver = wnsConfig.version;
    }

    return ver;
  }

  /**
   * 读取本地配置文件，文件版本号不匹配时返回null
   */
  public ConfigFile readConfigFile(String fileName, Context context) {

    // A null name or context is handled the same way as a missing file.
    if (null == fileName || null == context) {
      return null;
    }
    FileInputStream fis = null;

    try {
      File filesDir = context.getFilesDir();
      // The path is built from getFilesDir so the existence check looks where openFileInput will
      // open.
      File file = new File(filesDir.getAbsolutePath() + File.separator
          + fileName);
      if (file.exists() == false) {
        return null;
      }
      fis = context.openFileInput(fileName);
      if (null != fis) {

        ConfigFile cfg = new ConfigFile();
        ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
        // Overwrites the defaults of the new ConfigFile, including formatVersion, with the values
        // stored in the file.
        cfg.readExternal(ois);

        try {
          // Only format 2 is accepted. Any other stored format discards the whole file, and the
          // next write replaces it with format 2.
          if (cfg.formatVersion == 2) {
            return cfg;
          } else {
            Log2.warn("ConfigManager",
                "config versionCode not match, savedCode="
                    + cfg.formatVersion
                    + ", expected versionCode="
                    + 2);
            return null;
          }
        } catch (Exception e) {
          Log2.warn("ConfigManager",
              "read config version code fail");
          return null;
        }
      }
    } catch (Exception e) {
      // A corrupt or truncated stream ends up here, is logged, and null is returned from the end
      // of the method.
      Log.e("ConfigManager", "loadConfig fail", e);
    } finally {
      try {
        if (null != fis) {
          fis.close();
        }
      } catch (IOException e) {
        Log2.error("ConfigManager", "loadConfig fail", e);
      }
    }
    return null;
  }

  /**
   * 更新配置
   * 
   * @param configName
   * @param version
   * @param sections
   */
  public void updateConfig(final String configName,
      final int version, final Map sections) {

    // An empty update schedules no task, so stores and observers hear nothing.
    if (null == sections || sections.isEmpty()) {
      return;
    }

    // 放在后台线程去做，
    TaskExecutor.getInstance().execute(new Runnable() {
      // Runs on the TaskExecutor, so updateConfig returns before anything is applied; results
      // reach callers only through the stores and observers.
      public void run() {
        // Sections that decode to no non-null attributes are dropped. The result is null only when
        // the input is empty, which the check above already rules out.
        Map updateData = decodeConfig(sections);

        Map store = null;
        synchronized (wnsLock) {
          // Version and name are set before applyConfig so the rewritten core file carries them.
          // If the decoded map is empty, applyConfig writes nothing and the new version is kept
          // only in memory.
          wnsConfig.version = version;
          wnsConfig.configName = configName;
          applyConfig(updateData);
        }
        synchronized (busiLock) {
          ensureBusiConfig();
          busiConfig.version = version;
          busiConfig.configName = configName;
          // Writes the business file only when mergeAll reports at least one non-empty section
          // merged.
          persistIfChanged(updateData, busiFileName, busiConfig);
          // The snapshot covers the whole merged business config, not just this update. It is
          // taken under the lock so later updates cannot change what is dispatched.
          store = copySections(busiConfig.sections);
        }

        // 分发配置更新
        dispatchConfig(store);
        // Observers receive the same map the stores got. When the business config is empty this
        // map is null, so the stores are skipped but observers are still notified with null.
        notifyConfigChanged(store);

      }
    });
  }

  /**
   * Called with wnsLock held. Only the named sections enter the core file; any other section
   * reaches only the business file. The file is rewritten whenever the update is non-empty, e.g.
   * an update holding just "Foo" still saves the new version and name.
   */
  private void applyConfig(Map config) {
    if (null == config || config.isEmpty()) {
      return;
    }
    String key;

    // login
    key = "LoginState";
    mergeSection(key, (Map) config.get(key), wnsConfig);
    key = "WNSSettting";
    mergeSection(key, (Map) config.get(key), wnsConfig);
    key = "TraceLog";
    mergeSection(key, (Map) config.get(key), wnsConfig);

    key = "TraceLog";
    mergeSection(key, (Map) config.get(key), wnsConfig);

    key = "ReportSetting";
    mergeSection(key, (Map) config.get(key), wnsConfig);

    key = "WNSServerList";

    mergeSection(key, (Map) config.get(key), wnsConfig);

    key = "WifiOptimalSer";

    mergeSection(key, (Map) config.get(key), wnsConfig);

    // persist
    writeConfigFile(wnsFileName, wnsConfig);
  }

  /**
   * decode Config for update
   * 
   * @param config
   */
  private Map decodeConfig(Map config) {
    if (null == config || config.size() == 0) {
      return null;
    }

    UniAttribute updateAttr;
    Map decodeAttr;
    String key;

    // Sizing by size/0.75+1 avoids rehashing at the default load factor; 3 sections give capacity
    // 5.
    Map rtn = new HashMap((int) (config.size() / 0.75) + 1);

    for (Object srcKey : config.keySet()) {
      // A fresh UniAttribute for each section keeps attributes from leaking between sections.
      updateAttr = new UniAttribute();
      // 为了支持中文
      updateAttr.setEncodeName("UTF-8");
      key = (String) srcKey;
      // Each value must be a byte[]; anything else throws ClassCastException, which propagates out
      // of run() before any config is changed.
      updateAttr.decode((byte[]) config.get(key));
      if (updateAttr.isEmpty() == false) {
        decodeAttr = new HashMap((int)(updateAttr.size()/0.75) + 1);
        for (String attrKey : updateAttr.getKeySet()) {
          // Attributes whose decoded value is null are left out.
          if (updateAttr.get(attrKey) != null) {
            decodeAttr.put(attrKey, updateAttr.get(attrKey));
          }
        }
        if (decodeAttr.isEmpty() == false) {
          rtn.put(key, decodeAttr);
        }
      }
    }

    return rtn;
  }

  /**
   * 分发配置
   */
  private void dispatchConfig(Map updateData) {
    if (null == updateData || updateData.isEmpty()) {
      return;
    }

    // Both stores receive the same map instance, configStore first.
    configStore.update(updateData);
    businessStore.update(updateData);
  }

  /**
   * 合并配置，有变化时写入文件
   */
  public void persistIfChanged(Map updateData, String fileName,
      ConfigFile cfg) {

    if (null == updateData) {
      return;
    }

    // mergeAll returns false for a null section map, which also skips the write.
    if (mergeAll(updateData, cfg)) {
      writeConfigFile(fileName, cfg);
    }
  }

  /**
   * MODE_PRIVATE replaces the whole file. Failures are only logged, so callers cannot tell whether
   * saving worked.
   */
  private void writeConfigFile(String fileName, Externalizable cfg) {
    ObjectOutputStream objOut = null;
    try {

      Log2.info("ConfigManager", "saving cfg to file " + fileName);
      if (null != context) {
        FileOutputStream fos = context.openFileOutput(fileName,
            Context.MODE_PRIVATE);
        objOut = new ObjectOutputStream(new BufferedOutputStream(fos));
        cfg.writeExternal(objOut);
      }
    } catch (Exception e) {
      Log2.error("ConfigManager", "saveConfig fail", e);
    } finally {
      try {
        if (null != objOut) {
          // Closing flushes the buffered stream into the FileOutputStream; skipping it could leave
          // the file empty.
          objOut.close();
        }
      } catch (IOException e) {
        Log2.error("ConfigManager", "saveConfig fail", e);
      }
    }
  }

  /**
   * merge all section
   * 
   * @param config
   * @param cfg
   */
  private boolean mergeAll(Map config, ConfigFile cfg) {
    // Returns true if any one section merged, so a single non-empty section triggers a write.
    if (null == cfg.sections || null == config) {
      return false;
    }

    boolean rtn = false;
    String sec;
    for (Object srcKey : config.keySet()) {
      sec = (String) srcKey;
      if (mergeSection(sec, (Map) config.get(sec), cfg)) {
        rtn = true;
      }
    }

    return rtn;
  }

  /**
   * Incoming keys overwrite existing ones, and keys missing from the update are kept, so nothing
   * is ever removed. It returns true for any non-empty attr, even when the values are unchanged.
   */
  private boolean mergeSection(String key, Map attr,
      ConfigFile cfg) {
    if (null == cfg.sections || null == attr || attr.isEmpty()) {
      return false;
    }

    Map origAttr = (Map) cfg.sections.get(key);
    if (null != origAttr) {
      origAttr.putAll(attr);
    } else {
      // A new map is stored rather than attr itself, so later changes to the caller's map do not
      // alter the config.
      origAttr = new HashMap((int) (attr.size() / 0.75) + 1);
      origAttr.putAll(attr);
      cfg.sections.put(key, origAttr);
    }

    return true;
  }

  /**
   * 通知观察者，配置发生更新。
   */
  @SuppressWarnings("unchecked")
  public void notifyConfigChanged(Map changedValue) {
    try {

      // Without setChanged, Observable.notifyObservers does nothing.
      setChanged();
      notifyObservers(changedValue);
    } catch (Exception e) {
      Log2.error("ConfigManager",
          "notifyUpdateConfig fail!", e);
    }
  }

  /**
   * config file
   */
  private static final class ConfigFile implements Externalizable {

    /**
     * 配置内容
     */
    Map sections;
    /**
     * 配置版本
     */
    int version = 0;

    /**
     * 配置名称
     */
    String configName = null;

    /**
     * 文件版本号(用于升级)
     */
    int formatVersion = 2;

    /**
     * 初始化配置文件
     */
    ConfigFile() {
      // formatVersion keeps its field default of 2, so a new file is written in the format
      // readConfigFile accepts.
      sections = new HashMap();
      configName = "";
      version = 0;
    }

    /**
     * Expects the layout writeExternal produces: version, formatVersion, name, a section count,
     * and then for each section its name, an attribute count and key/object pairs.
     */
    @Override
    public void readExternal(ObjectInput oi) throws IOException,
        ClassNotFoundException {
      version = oi.readInt();
      formatVersion = oi.readInt();
      configName = oi.readUTF();

      int sec, attr, kvCnt = 0;
      String sectionKey = null;
      Map attrs = null;
      String attrKey;
      sec = oi.readInt();
      // A section count outside 1..999 reads no sections at all, leaving the config empty but
      // still valid.
      if (sec > 0 && sec < 1000) {
        while (sec-- > 0) {
          sectionKey = oi.readUTF();

          attr = oi.readInt();

          if (attr > 0 && attr < 1000) {
            attrs = new HashMap();
            while (attr-- > 0) {
              attrKey = oi.readUTF();

              attrs.put(attrKey, oi.readObject());
              kvCnt++;
            }
          }

          if (null != sectionKey && null != attrs) {
            sections.put(sectionKey, attrs);
          }
        }
      }
      Log2.info("ConfigManager", "read cfg.size " + kvCnt);
    }

    /**
     * Values go through writeObject, so each one must be Serializable or a
     * NotSerializableException ends the save.
     */
    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
      oo.writeInt(version);
      oo.writeInt(formatVersion);
      oo.writeUTF(configName);

      int sec, kvCnt = 0;
      String sectionKey;
      Map attrs;
      sec = sections.size();
      oo.writeInt(sec);

      if (sec > 0) {
        for (Object srcEntry : sections.entrySet()) {

          Map.Entry<String, Map> entry = (Map.Entry<String, Map>) srcEntry;
          sectionKey = entry.getKey();
          attrs = entry.getValue();

          oo.writeUTF(sectionKey);

          if (null != attrs) {
            oo.writeInt(attrs.size());
            kvCnt += attrs.size();

            for (Object attrEntry : attrs.entrySet()) {
              Map.Entry<String, Object> attrKV = (Map.Entry<String, Object>) attrEntry;
              oo.writeUTF(attrKV.getKey());
              oo.writeObject(attrKV.getValue());
            }
          } else {
            // A null section is written with count 0, which the reader treats as having no
            // entries.
            oo.writeInt(0);
          }
        }
      }
      Log2.info("ConfigManager", "save cfg.size " + kvCnt);
    }

  }

  /**
   * The same instance that every dispatch updates.
   */
  public ConfigStore getConfigStore() {
    return this.configStore;
  }

  public BusinessConfigStore getBusinessStore() {
    return businessStore;
  }

  /**
   * get business config
   */
  public Map getBusinessConfig() {
    Map store = null;
    synchronized (busiLock) {
      ensureBusiConfig();
      store = copySections(busiConfig.sections);
    }
    return store;
  }

  /**
   * The copy is one level deep: the outer and inner maps are new but the values are shared. Empty
   * sections are dropped, so {"A":{x:1},"B":{}} becomes {"A":{x:1}}.
   */
  private Map copySections(Map config) {
    if (config == null || config.isEmpty()) {
      return null;
    }

    Map target = new HashMap();
    Iterator sections = config.entrySet().iterator();
    while (sections.hasNext()) {
      Map.Entry entry = (Map.Entry) sections.next();
      Map sc = (Map) entry.getValue();
      if (sc == null || sc.isEmpty()) {
        continue;
      }
      Map tg = new HashMap();
      tg.putAll(sc);
      target.put(entry.getKey(), tg);
    }
    return target;
  }
}
