package app.module;

import app.library.module.cache.options.CacheOptions;
import app.library.module.base.CacheBase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

/**
 * Subclasses report which classes they cache.
 */
public abstract class ModuleCache extends CacheBase
{
	@NonNull
	public abstract Set<Class<?>> getSupportedClasses();
	
	/**
	 * Null means no default options, and subclasses may override this.
	 */
	@Nullable
	public CacheOptions getDefaultOptions ()
	{
		return null;
	}
}
