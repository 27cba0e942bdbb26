package wsk.key.p12.configuration;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.utils.BaseXmlParser;

/**
 * A {@code dagger.internal.Binding<ConfigurationParser>} implementation which
 * satisfies JIT-style injecting.
 */
public final class ConfigurationParser$$InjectAdapter extends Binding<ConfigurationParser>
		implements MembersInjector<ConfigurationParser>, Provider<ConfigurationParser> {

	private Binding<BaseXmlParser> supertype;

	/**
	 * Creates a new binding to the constructor.
	 */
	public ConfigurationParser$$InjectAdapter() {
		// These are the keys for the provided type and its members binding. The flag marks the
		// binding as a singleton, matching @Singleton.
		super("wsk.key.p12.configuration.ConfigurationParser",
				"members/wsk.key.p12.configuration.ConfigurationParser", true,
				ConfigurationParser.class);
	}

	/**
	 * Attach the Dagger internals to this binding.
	 */
	@Override
	public void attach(Linker linker) {
		// Only the BaseXmlParser members binding is needed, because the constructor takes no
		// arguments and ConfigurationParser declares no injected fields.
		supertype = (Binding<BaseXmlParser>) linker
				.requestBinding("members/wsk.key.p12.utils.BaseXmlParser",
						ConfigurationParser.class, getClass()
								.getClassLoader(), false, true);
	}

	/**
	 * Register this binding's dependencies.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(supertype);
	}

	/**
	 * Return a newly allocated ConfigurationParser.
	 */
	@Override
	public ConfigurationParser get() {
		ConfigurationParser result = new ConfigurationParser();
		// The object is constructed first, and then inherited members are injected through the
		// supertype binding.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ConfigurationParser object) {
		supertype.injectMembers(object);
	}

}
