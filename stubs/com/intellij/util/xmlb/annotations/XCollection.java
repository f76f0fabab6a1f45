// Stand-in for the host IDE's serializer annotation @XCollection.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XCollection {
  String propertyElementName() default "";

  String elementName() default "";

  Style style() default Style.v1;

  enum Style {v1, v2}
}
