// Stand-in for the server API: a YAML config read by dotted path, falling back to its defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration
{
  private final Map<String, Object> values;
  private final Map<String, Object> defaults;
  private boolean copyDefaults;

  public FileConfiguration(File file, InputStream defaults) throws IOException
  {
    this.values = file.exists() ? read(Files.newInputStream(file.toPath())) : new LinkedHashMap<>();
    this.defaults = read(defaults);
  }

  private static Map<String, Object> read(InputStream in) throws IOException
  {
    try (in) {
      Map<String, Object> map = new Yaml().load(in);
      return map == null ? new LinkedHashMap<>() : map;
    }
  }

  public FileConfiguration options()
  {
    // Returns the configuration itself, where Bukkit returns a separate FileConfigurationOptions
    // object.
    return this;
  }

  public void copyDefaults(boolean copyDefaults)
  {
    this.copyDefaults = copyDefaults;
  }

  public String getString(String path)
  {
    Object value = get(path);
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(String path)
  {
    return Boolean.TRUE.equals(get(path));
  }

  private Object get(String path)
  {
    Object value = find(this.values, path);
    return value != null ? value : find(this.defaults, path);
  }

  private static Object find(Object value, String path)
  {
    for (String key : path.split("\\.")) {
      value = value instanceof Map ? ((Map<?, ?>)value).get(key) : null;
    }
    return value;
  }

  public void save(File file) throws IOException
  {
    if (this.copyDefaults) {
      merge(this.defaults, this.values);
    }
    file.getParentFile().mkdirs();
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    try (Writer out = Files.newBufferedWriter(file.toPath())) {
      new Yaml(options).dump(this.values, out);
    }
  }

  @SuppressWarnings("unchecked")
  private static void merge(Map<String, Object> from, Map<String, Object> to)
  {
    for (Map.Entry<String, Object> entry : from.entrySet()) {
      Object own = to.putIfAbsent(entry.getKey(), entry.getValue());
      if (own instanceof Map && entry.getValue() instanceof Map) {
        merge((Map<String, Object>)entry.getValue(), (Map<String, Object>)own);
      }
    }
  }
}
