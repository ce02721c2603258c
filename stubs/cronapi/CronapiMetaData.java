// Stand-in for the blocks runtime's annotation, which marks the functions that blocks may call.
package cronapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CronapiMetaData {}
