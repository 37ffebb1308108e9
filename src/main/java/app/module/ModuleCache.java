/*
 * Glide app module base whose subclasses list their supported classes; the request manager factory
 * getter defaults to null.
 */
package app.module;

import com.bumptech.glide.manager.RequestManagerRetriever.RequestManagerFactory;
import com.bumptech.glide.module.AppGlideModule;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

public abstract class ModuleCache extends AppGlideModule
{
	@NonNull
	public abstract Set<Class<?>> getSupportedClasses();
	
	@Nullable
	public RequestManagerFactory getDefaultOptions ()
	{
		// Subclasses override this to supply a factory.
		return null;
	}
}
