// Stand-in for the RongCloud IM SDK: only the members this app calls, written from its callers.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自定义消息类型的标识（objectName）与存储标志。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {

    /**
     * flag 中的这一位表示消息存入本地历史记录
     */
    int ISPERSISTED = 1;

    String value();

    int flag() default 0;
}
