/*
 * Minimal Boot application for the mailer tests: auto-configuration plus the framework's core
 * configuration and its modules.
 */
package briletix.framework.mailer;

import briletix.framework.core.BriletixConfiguration;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Import;

@SpringBootConfiguration
@EnableAutoConfiguration
@Import(BriletixConfiguration.class)
class MailerTestApplication {}
