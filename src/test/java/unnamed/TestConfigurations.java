package unnamed;

import java.lang.reflect.Field;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

/**
 * Test helper: places a parsed plain configuration in AbstractFlowManager (both sessions), behind
 * the signature check, the way tests begin. Creates the XmlProfileManager when no manager exists.
 */
public final class TestConfigurations {

	private TestConfigurations() {
	}

	/** The plain sample configuration, src/test/resources/unnamed/flow-configuration.xml. */
	public static FlowConfiguration sample() throws ActivationException {
		return FlowConfigurationParser.parse(TestConfigurations.class.getResourceAsStream("/unnamed/flow-configuration.xml"));
	}

	public static FlowConfiguration install(FlowConfiguration config) throws ReflectiveOperationException {
		try {
			AbstractFlowManager.getInstance();
		} catch (IllegalStateException notInitialized) {
			XmlProfileManager.init();
		}
		for (String name : new String[] { "unauthenticatedKeys", "authenticatedKeys" }) {
			Field field = AbstractFlowManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(AbstractFlowManager.getInstance(), config);
		}
		return config;
	}
}
