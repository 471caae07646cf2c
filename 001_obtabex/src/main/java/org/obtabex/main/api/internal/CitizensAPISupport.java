package org.obtabex.main.api.internal;

import com.google.common.reflect.ClassPath;

import java.io.IOException;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.CitizensEvent;

import org.obtabex.main.api.ICitizensAPISupport;

public class CitizensAPISupport implements ICitizensAPISupport {
    @Override
    public boolean isAssignableCitizenClassFrom(final Class<?> test) {
        // This is true for CitizensEvent and every subclass.
        return CitizensEvent.class.isAssignableFrom(test);
    }
    @Override
    public boolean isRootCitizenEventClass(final Class<?> test) {
        // Only the exact CitizensEvent class matches, not its subclasses.
        return test.equals(CitizensEvent.class);
    }

    @Override
    public ClassPath getCitizensClassPath() throws IOException {
        // Classes are scanned through the loader that loaded the Citizens API.
        return ClassPath.from(CitizensAPI.class.getClassLoader());
    }
}
