package de.dranovia.test.tiger.common.jexl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * Evaluates JEXL expressions in which each registered namespace names an instance of its class,
 * as in {@code td.patient('pat1')}. Only the registered classes may be called.
 */
public class TigerJexlExecutor {

  private static final Map<String, Object> NAMESPACES = new ConcurrentHashMap<>();
  private static volatile JexlEngine engine = new JexlBuilder().create();

  private TigerJexlExecutor() {}

  /** The engine is rebuilt here, so that it may call the classes registered so far. */
  @SneakyThrows
  public static synchronized void registerAdditionalNamespace(String namespace, Class<?> toolbox) {
    NAMESPACES.put(namespace, toolbox.getDeclaredConstructor().newInstance());
    final Class<?>[] allowed = NAMESPACES.values().stream().map(Object::getClass).toArray(Class<?>[]::new);
    engine = new JexlBuilder().permissions(new JexlPermissions.ClassPermissions(allowed)).create();
  }

  /** Throws JexlException when the expression can't be evaluated. */
  public static Object evaluate(String expression) {
    return engine.createExpression(expression).evaluate(new MapContext(NAMESPACES));
  }
}
