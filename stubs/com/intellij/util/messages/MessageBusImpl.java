// Stand-in for the host IDE's message bus: subscribers per topic, a Proxy publisher calling them in order.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBusImpl implements MessageBus {
  private final Disposable myOwner;
  private final Map<Topic<?>, List<Object>> mySubscribers = new ConcurrentHashMap<>();

  public MessageBusImpl(Disposable owner) {
    myOwner = owner;
  }

  @Override
  public MessageBusConnection connect() {
    return connect(myOwner);
  }

  @Override
  public MessageBusConnection connect(Disposable parentDisposable) {
    List<Runnable> undo = new CopyOnWriteArrayList<>();
    MessageBusConnection connection = new MessageBusConnection() {
      @Override
      public <L> void subscribe(Topic<L> topic, L handler) {
        List<Object> list = mySubscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
        list.add(handler);
        undo.add(() -> list.remove(handler));
      }

      @Override
      public void dispose() {
        undo.forEach(Runnable::run);
      }
    };
    Disposer.register(parentDisposable, connection);
    return connection;
  }

  @Override
  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> cls = topic.getListenerClass();
    return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class[]{cls}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] :
                                                              method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "publisher of " + topic;
      // Only this bus's own subscribers are called here; the IDE's bus also passes a message on to
      // child buses, so an application topic reaches project subscribers.
      for (Object handler : mySubscribers.getOrDefault(topic, List.of())) {
        try {
          method.invoke(handler, args);
        }
        catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }
      return null;
    }));
  }
}
