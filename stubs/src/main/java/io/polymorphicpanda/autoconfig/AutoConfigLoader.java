package io.polymorphicpanda.autoconfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.util.Properties;

/**
 * Stand-in for the AutoConfig library's loader, which no registry serves. Only the member that
 * the launcher calls is here.
 *
 * The values of an interface such as com.example.Settings are read from the class path resource
 * com/example/Settings.properties. A getter such as getBuildType() reads the key buildType and
 * converts the text to its return type: String as is, an enum by constant name.
 */
public final class AutoConfigLoader {

  private AutoConfigLoader() {
    // Prevent instantiation.
  }

  public static <T> T load(Class<T> type) {
    Properties properties = new Properties();
    String resource = type.getName().replace('.', '/') + ".properties";
    try (InputStream in = type.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) {
        throw new IllegalArgumentException("Missing class path resource " + resource);
      }
      properties.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (self, method, args) -> {
          String name = method.getName();
          if (!name.startsWith("get") || name.length() == 3) {
            return method.invoke(properties, args);
          }
          String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
          return convert(properties.getProperty(key), method.getReturnType());
        });
    return type.cast(proxy);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object convert(String value, Class<?> type) {
    if (value == null || type == String.class) {
      return value;
    }
    if (type.isEnum()) {
      return Enum.valueOf((Class<Enum>) type, value.trim());
    }
    throw new IllegalArgumentException("Unsupported type " + type.getName());
  }
}
