/*
 * Maps one row of the BRILETIX_MAIL_QUEUE table to a JPA entity holding an identifier, an
 * application identifier, text content and two timestamps. Instances come either from the
 * no-argument constructor plus setters, which JPA also relies on when loading rows, or from a
 * Builder obtained through newBuilder() that collects values and copies them in with build().
 */
package briletix.framework.mailer.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

@Entity
@Table(name = "BRILETIX_MAIL_QUEUE")
public class MailQueue {

    /**
     * No generation strategy is declared, so the caller must assign the string key before the
     * entity is persisted.
     */
    @Id
    @Column(name = "ID")
    private String id;

    @Column(name = "APPLICATION_ID")
    private String applicationId;

    @Column(name = "CONTENT")
    private String content;

    /**
     * TIMESTAMP keeps both the date and the time of day in the column.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "SCHEDULED_AT")
    private Date scheduledAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "FAILED_AT")
    private Date failedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getScheduledAt() {
        return scheduledAt;
    }

    public void setScheduledAt(Date scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    public Date getFailedAt() {
        return failedAt;
    }

    public void setFailedAt(Date failedAt) {
        this.failedAt = failedAt;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Any field left unset stays null in the built entity, and one builder can be reused: each
     * build() returns a new MailQueue with the values set so far.
     */
    public final static class Builder {
        private String id;
        private String content;
        private Date scheduledAt;
        private Date failedAt;
        private String applicationId;

        /**
         * Private so builders are obtained only through newBuilder().
         */
        private Builder() {
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setScheduledAt(Date scheduledAt) {
            this.scheduledAt = scheduledAt;
            return this;
        }

        public Builder setFailedAt(Date failedAt) {
            this.failedAt = failedAt;
            return this;
        }

        /**
         * Copies every builder field through the entity's setters.
         */
        public MailQueue build() {
            MailQueue mailQueue = new MailQueue();
            mailQueue.setId(id);
            mailQueue.setApplicationId(applicationId);
            mailQueue.setContent(content);
            mailQueue.setFailedAt(failedAt);
            mailQueue.setScheduledAt(scheduledAt);
            return mailQueue;
        }
    }
}
