/*
 * Sets up the framework's shared JPA and Liquibase beans and keeps the Spring context in a static
 * field, so that objects Spring does not build can still look up beans. The entity manager factory
 * scans the package named by each EntityManagerConfiguration bean, and the transaction manager
 * wraps that factory. The Liquibase bean exists only when both briletix.data.enabled and
 * briletix.liquibase.enabled are set and not false. getBean works only after Spring has called
 * setApplicationContext on this configuration.
 */
package briletix.framework.core;

import briletix.framework.core.liquibase.BriletixChangeLog;
import briletix.framework.fs.FileSystemService;
import briletix.framework.mailer.MailerConfiguration;

import jakarta.persistence.EntityManagerFactory;

import java.util.List;

import javax.sql.DataSource;

import liquibase.exception.LiquibaseException;
import liquibase.integration.spring.SpringLiquibase;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

/**
 * The framework's core, which an application imports: it brings in the framework's modules and
 * serves their beans to code that Spring does not create.
 */
@Configuration
@Import({ BriletixSettingsService.class, FileSystemService.class, MailerConfiguration.class })
public class BriletixConfiguration implements ApplicationContextAware {
  // Static, so it is shared by every instance, and the last context to call setApplicationContext
  // replaces any earlier one.
  private static ApplicationContext applicationContext;

  @Override
  public void setApplicationContext(ApplicationContext context) {
    applicationContext = context;
  }

  // Before Spring has initialised this configuration the field is still null and this throws
  // NullPointerException; afterwards it fails as the context does when there is no single bean of
  // the type.
  public static <T> T getBean(Class<T> type) {
    return applicationContext.getBean(type);
  }

  @Bean
  public LocalContainerEntityManagerFactoryBean briletixEntityManagerFactory(
    DataSource dataSource,
    List<EntityManagerConfiguration> configurations
  ) {
    LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
    factory.setDataSource(dataSource);
    factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
    // Each configuration contributes its package, so beans naming "a.model" and "b.model" give the
    // array {"a.model", "b.model"}.
    factory.setPackagesToScan(configurations.stream().map(EntityManagerConfiguration::getPackageToScan).toArray(String[]::new));
    return factory;
  }

  @Bean
  public JpaTransactionManager briletixTransactionManager(EntityManagerFactory briletixEntityManagerFactory) {
    return new JpaTransactionManager(briletixEntityManagerFactory);
  }

  @Bean
  @ConditionalOnProperty({ "briletix.data.enabled", "briletix.liquibase.enabled" })
  public SpringLiquibase briletixLiquibase(DataSource dataSource, ObjectProvider<BriletixChangeLog> changeLogs) {
    // One run for each module's changelog
    SpringLiquibase liquibase = new SpringLiquibase() {
      // Runs the base setup once per changelog with that changelog set first, in the provider's
      // order; with no changelog beans no migration runs, and a LiquibaseException stops the
      // remaining runs.
      @Override
      public void afterPropertiesSet() throws LiquibaseException {
        for (BriletixChangeLog changeLog : changeLogs) {
          setChangeLog(changeLog.getDataModel());
          super.afterPropertiesSet();
        }
      }
    };
    // The same DataSource serves every changelog run.
    liquibase.setDataSource(dataSource);
    return liquibase;
  }
}
