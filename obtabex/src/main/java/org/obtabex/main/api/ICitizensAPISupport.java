/*
 * Declares Citizens checks: whether a class is a Citizens event, whether it is the root event
 * class, and a Guava ClassPath for scanning.
 */
package org.obtabex.main.api;

import com.google.common.reflect.ClassPath;

import java.io.IOException;

public interface ICitizensAPISupport {

	public boolean isAssignableCitizenClassFrom(Class<?> clazz);

	public boolean isRootCitizenEventClass(Class<?> clazz);

	public ClassPath getCitizensClassPath() throws IOException;

}
