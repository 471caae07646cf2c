/*
 * Answers the Citizens checks against CitizensEvent, and builds a Guava ClassPath from the loader
 * of CitizensAPI for scanning the classes that loader can see.
 */
package org.obtabex.main.api.internal;

import com.google.common.reflect.ClassPath;

import java.io.IOException;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.CitizensEvent;

import org.obtabex.main.api.ICitizensAPISupport;

public class CitizensAPISupport implements ICitizensAPISupport{



	@Override
	public boolean isAssignableCitizenClassFrom(Class<?> c) {
		// True for CitizensEvent itself and for each subclass; isRootCitizenEventClass matches
		// only the root.
		return CitizensEvent.class.isAssignableFrom(c);
	}

	@Override
	public boolean isRootCitizenEventClass(Class<?> c) {
		return CitizensEvent.class.equals(c);
	}

	@Override
	public ClassPath getCitizensClassPath() throws IOException {
		return ClassPath.from(CitizensAPI.class.getClassLoader());
	}

}
