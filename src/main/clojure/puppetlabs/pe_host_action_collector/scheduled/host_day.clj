;; Scheduled jobs that maintain per-host daily (host-day) records, each built by a factory that
;; returns a no-argument function to run on a schedule. The update job repeatedly takes the
;; earliest unprocessed event and passes it to core/update-host-day-entries-chain-for-target in a
;; repeatable-read transaction, retrying on Postgres conflicts until no unprocessed events remain
;; or its time budget runs out. The cleanup job archives each expired day to gzipped JSON, deletes
;; that day's rows, moves the archive into place after commit, then deletes stale archive files.
;; The injection job fills gaps in each host's daily chain and marks long-idle hosts removed. All
;; loops check the shared is-shutting-down? flag between steps.
(ns puppetlabs.pe-host-action-collector.scheduled.host-day
  (:require [cheshire.core :as cheshire]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.kitchensink.file :as ksf]
            [puppetlabs.pe-host-action-collector.core :as core]
            [puppetlabs.pe-host-action-collector.scheduled.infrastructure-nodes :as infrastructure-nodes]
            [puppetlabs.pe-host-action-collector.storage :as storage]
            [puppetlabs.pe-host-action-collector.storage.host-day :as host-day]
            [puppetlabs.pe-host-action-collector.utils :as utils])
  (:import (java.io BufferedWriter FileOutputStream OutputStreamWriter)
           (java.nio.file Files Path)
           (java.sql BatchUpdateException SQLException)
           (java.time Instant LocalDate LocalDateTime ZoneOffset)
           (java.time.temporal ChronoUnit)
           (java.util.zip GZIPOutputStream)
           (org.postgresql.util PSQLException)))

; For how long will daily host aggregation data be maintained before being purged.
(def default-host-day-max-age-months 6)
; Will retry failures due to serialization, foreign key violations or uniqueness violations up to five times
(def failure-retries 5)
;; Used as the temporary-file prefix in process-host-day-single-day whatever prefix is configured,
;; and as the default archive filename prefix in create-host-day-cleanup-fn.
(def default-host-day-archive-log-filename-prefix "host-day")
; If archive files persist without reaching the default archive age (6 months), they will be removed from the system
(def default-host-day-archive-max-age-days 35)

; Postgres SQL state codes
(def foreign-key-violation-code "23503")
(def uniqueness-violation-code "23505")
(def transaction-rollback-code "40000")
(def serialization-failure-code "40001")

;; Maps the four retryable SQL states above to a label for logging. Any other state is logged and
;; the original exception is rethrown, so unexpected errors leave process-inside's retry path
;; instead of becoming :transaction-conflict.
(defn- translate-postgres-exception-codes [^SQLException e]
  (let [sql-state (.getSQLState e)]
    (log/debug (i18n/trs "Sql state is {0}" sql-state))
    ;-- Describe invalid transactions, into severity
    (cond (= uniqueness-violation-code sql-state) "Uniqueness violation"
          (= foreign-key-violation-code sql-state) "Foreign key violation"
          (= serialization-failure-code sql-state) "Serialization failure"
          (= transaction-rollback-code sql-state) "Transaction rollback"
          :else (do
                  (log/info (i18n/trs "Unexpected postgres exception code {0}" sql-state))
                  (throw e)))))

;; Turns the three date fields into strings with str before JSON generation; a nil field becomes an
;; empty string.
(defn remap-host-day-fields
  [item]
  (-> item
      (update :date str)
      (update :first_seen str)
      (update :last_seen str)))

(defn process-host-day-single-day
  "Given a host-day entry from a specific day, store the contents of all the entries from that day to a file on
  disk in a temporary location as json, gzipped. Delete all the entries.  Returns a map that contains the
  location of the temporary file, and the location of the final archival destination where the file should
  be moved."
  [db found-day log-file-name-prefix log-file-location]
  (log/info (i18n/trs "Begin process purge host-day-entries for {0}" (str (:date found-day))))
  ;; Reading the existing archive first and putting its entries before the new ones means repeated
  ;; runs that share a destination file accumulate entries rather than overwrite them.
  (let [day (:date found-day)
        all-entries-for-day (map remap-host-day-fields (host-day/get-host-day-entries db {:start day :end day}))
        destination-file-name (utils/create-host-day-filename log-file-location log-file-name-prefix day)
        destination-path (ksf/str->path destination-file-name)
        temporary-file (Files/createTempFile default-host-day-archive-log-filename-prefix ".json.gz" utils/temporary-file-attribute)
        ;; Existing-contents need to be first
        content (concat (utils/read-gzipped-json-file destination-path) all-entries-for-day)]
    (log/debug (i18n/trs "Creating directories for storage \"{0}\"" log-file-location))
    ;; The temporary file lives in the system temp directory; this creates the final archive
    ;; directory so the caller's later move has a target.
    (Files/createDirectories (ksf/str->path log-file-location) ksf/empty-file-attributes)
    ;; with-open closes in reverse order (buffered writer, writer, gzip, file), which flushes the
    ;; buffer and writes the gzip trailer before the file is used.
    (with-open [file-output-stream (FileOutputStream. (.toFile temporary-file))
                gzip-stream (GZIPOutputStream. file-output-stream)
                output-writer (OutputStreamWriter. gzip-stream "UTF-8")
                buffered-writer (BufferedWriter. output-writer)]
      (cheshire/generate-stream content buffered-writer))
    ;; Rows are deleted only after the archive is fully written, and in the caller's transaction,
    ;; so a failure while writing leaves the rows in place.
    (host-day/delete-host-day-entries! db day)
    (log/info (i18n/trs "Finish process purge host-day-entries for {0}" (str (:date found-day))))
    {:temp-file-path temporary-file :actual-destination-path destination-path}))

;; Works one host at a time, each in its own transaction. Starting from the host's earliest entry,
;; it walks forward day by day to today; a missing day gets a copy of the previous day's state with
;; had_activity false. The first gap after the host's latest real entry marks the host removed if
;; its last_seen is older than purge-age-in-days, and the walk stops there.
(defn inject-missing-host-days
  "Create host-day entries for hosts that don't have activity on specific days, but are part of the system."
  [db is-shutting-down? purge-age-in-days]
  (log/info (i18n/trs "Starting missing host-day entry-injection"))
  (let [hosts (host-day/get-hosts-from-host-day-entries db)
        today (LocalDate/now ZoneOffset/UTC)
        removal-date (->
                      ;; Example: purge-age-in-days 30 gives the UTC instant exactly 30 days before
                      ;; now; hosts last seen before it are marked removed.
                      (LocalDateTime/ofInstant (Instant/now) ZoneOffset/UTC)
                      (.minusDays purge-age-in-days)
                      (.toInstant ZoneOffset/UTC))]
    (log/info (i18n/trs "Will mark hosts for removal with last activity prior to {0}" (.toString removal-date)))
    (doseq [host hosts]
      (log/trace (i18n/trs "Processing host {0} for missing entries" host))
      (jdbc/db-transaction*
       db
       (fn [tx]
         ;; The first query (no :date-order) supplies the earliest entry, and the :desc query
         ;; supplies the latest; a host with no entries is skipped.
         (if-let [first-host-day-entry (-> (host-day/get-host-day-entries tx {:limit 1 :target host}) first)]
           (let [last-host-day-entry (-> (host-day/get-host-day-entries tx {:limit 1 :target host :date-order :desc}) first)
                 first-date (:date first-host-day-entry)
                 days-between (.between ChronoUnit/DAYS first-date today)]
             (log/trace (i18n/trs "{0} days between earliest host-day entry and now" days-between))
             ;; Nothing is done when the earliest entry is dated today, when the host's earliest
             ;; entry is already removed, or during shutdown.
             (if (and (> days-between 0)
                      (not (:removed first-host-day-entry))
                      (not @is-shutting-down?))
               ;; day-offset counts from the earliest date. Example: earliest date 4 days before
               ;; today gives days-between 4, so offsets 1 to 4 cover each day up to and including
               ;; today.
               (loop [day-offset 1
                      current-state first-host-day-entry]
                 (log/trace (i18n/trs "Processing day-offset {0} for host {1}" day-offset host))
                 (let [working-day (.plusDays first-date day-offset)
                       found-entry (first (host-day/get-host-day-entries tx {:limit 1 :start working-day :end working-day :target host}))]
                   (if (empty? found-entry)
                     ;; remove? can only be true on the first missing day after the latest real
                     ;; entry: only then does current-state equal last-host-day-entry by value,
                     ;; since each inserted entry carries a new date.
                     (let [marked-removed? (:removed current-state)
                           remove? (if (= last-host-day-entry current-state)
                                     (.isBefore (:last_seen current-state) removal-date)
                                     false)
                           new-entry (assoc current-state :date working-day :had_activity false :removed (or remove? marked-removed?))]
                       (log/trace (i18n/trs "Inserting missing entry for {0}" (str working-day)))
                       (when remove?
                         (log/info (i18n/trs "Marking {0} for removal with last activity {1}" host (:last_seen current-state))))
                       ;; A state already marked removed is not copied forward; together with the
                       ;; loop condition below, this ends the walk for that host.
                       (when-not marked-removed?
                         (host-day/create-or-update-host-day-entry! tx new-entry))
                       ;; The walk stops after today, on shutdown, or once a removed entry has been
                       ;; written or reached.
                       (if (and (< day-offset days-between)
                                (not @is-shutting-down?)
                                (not remove?)
                                (not marked-removed?))
                         (recur (inc day-offset) new-entry)
                         (log/debug (i18n/trs "Done processing {0}" host))))
                     ;; An existing entry becomes the new state to copy into later gaps, unless it
                     ;; is removed, which ends the walk.
                     (if (and (not (:removed found-entry))
                              (< day-offset days-between)
                              (not @is-shutting-down?))
                       (recur (inc day-offset) found-entry)
                       (log/trace (i18n/trs "Done processing {0}" host))))))
               (log/trace (i18n/trs "Host {0} is up to date" host)))))))))
  (log/info (i18n/trs "Ending missing host-day entry injection")))

;; Reads settings once when the job is created and throws IllegalArgumentException without a log
;; location, so a bad configuration fails at scheduling instead of on every run.
(defn create-host-day-cleanup-fn
  "Create function that will cleanup old host-day entries, to run at a specific cadence"
  [app-config run-frequency-ms]
  (let [day-entry-log-location (get-in app-config [:day-entry :log-location])
        max-age-in-months (get-in app-config [:day-entry :max-host-day-age-in-months]
                                  default-host-day-max-age-months)
        host-day-log-filename-prefix (get-in app-config
                                             [:day-entry :log-event-archive-filename-prefix]
                                             default-host-day-archive-log-filename-prefix)
        max-host-day-archive-age (get-in app-config
                                         [:day-entry :max-host-day-age-in-days]
                                         default-host-day-archive-max-age-days)
        is-shutting-down? (:is-shutting-down? app-config)]
    (when (nil? day-entry-log-location)
      (log/error (i18n/trs "No day-entry/log-location found in configuration"))
      (throw (IllegalArgumentException. (i18n/trs "No day-entry/log-location found in configuration"))))
    (log/info (i18n/trs "host-day purge processing job scheduled to run every {0} milliseconds preserving entries less than {1} months old, storing results in {2}"
                        run-frequency-ms
                        max-age-in-months
                        day-entry-log-location))
    ;; This is the actual job that runs at every interval
    (fn []
      (log/info (i18n/trs "Starting host-day purge processing"))
      (try
        ;; Each pass archives one expired day in its own transaction; a nil transaction result
        ;; means no expired day is left, and recurring with a true atom ends the loop. Shutdown or
        ;; thread interrupt also ends it between passes.
        (loop [done (atom false)]
          (when (and (not @done)
                     (not @is-shutting-down?)
                     (not (.isInterrupted (Thread/currentThread))))
            (if-let [result (jdbc/db-transaction* (:db app-config)
                                                  (fn [tx]
                                                    ;; With the default of 6 months, the query finds one
                                                    ;; entry dated up to six months before today's UTC
                                                    ;; date, and that entry's whole day is archived.
                                                    (let [local-date (LocalDate/ofInstant (Instant/now) ZoneOffset/UTC)
                                                          n-months-ago (.minusMonths local-date max-age-in-months)
                                                          found-day (host-day/get-host-day-entries tx {:end n-months-ago :limit 1})]
                                                      (if (seq found-day)
                                                        (process-host-day-single-day tx
                                                                                     (first found-day)
                                                                                     host-day-log-filename-prefix
                                                                                     day-entry-log-location)
                                                        nil))))]
              (do
                ;; The move runs only after the transaction that deleted the rows has committed.
                ;; Because the temporary file already holds the destination's earlier entries,
                ;; moving it over the destination loses nothing.
                (Files/move ^Path (:temp-file-path result)
                            ^Path (:actual-destination-path result)
                            utils/replace-copy-option)
                (recur done))
              (recur (atom true)))))
        ;; Runs after archiving ends normally, including after a shutdown stop. It deletes files in
        ;; the log location whose names match the prefix and .json.gz and whose last-modified time
        ;; is older than max-host-day-archive-age days (35 by default); other files are only
        ;; logged.
        (let [files (with-open [listing (-> day-entry-log-location
                                            (ksf/str->path)
                                            (Files/list))]
                      (.toArray listing))]
          (doseq [p files]
            (let [filename (-> ^Path p
                               (.getFileName)
                               (str))]
              (if (and (-> filename (str/starts-with? host-day-log-filename-prefix))
                       (-> filename (str/ends-with? ".json.gz")))
                (let [oldest-allowed (-> (LocalDateTime/now)
                                         (.minusDays max-host-day-archive-age)
                                         (.toInstant ZoneOffset/UTC))
                      file-mod-date (-> ^Path p
                                        (Files/getLastModifiedTime ksf/nofollow-links)
                                        (.toInstant))]
                  (when (.isBefore file-mod-date oldest-allowed)
                    (log/trace (i18n/trs "Deleting {0}, last modified {1}" (.toString p) (.toString file-mod-date)))
                    (Files/delete ^Path p)))
                (log/debug (i18n/trs "Ignoring {0}" filename))))))
        ;; Any failure, including in archiving, is logged and ends this run; the scheduled function
        ;; still returns normally so later runs go ahead.
        (catch Exception e
          (log/error e (i18n/trs "Failure occurred in create-day-entry-cleanup."))))
      (log/info (i18n/trs "Finished host-day purge processing")))))

;A transaction needs to be its own function so that it can be retried.
;If you put a try...catch inside the db-transaction* form
;then once the PSQLException has been thrown the transaction fails for all future calls.
(defn process-inside [db retries]
  (try ;this try catches the PSQLException and checks for SQL retry conditions
    (log/trace (i18n/trs "Process inside {0}" retries))
    (let [result (jdbc/db-transaction*  ;start transaction
                  db
                  (fn [txn-db]
                    (let [earliest-unprocessed-event (storage/get-events txn-db {:processed false :limit 1})]
                      (if (empty? earliest-unprocessed-event)
                           ; Do nothing
                        :complete
                        ;; Dereferences infrastructure-nodes at this moment, so each transaction
                        ;; sees its current value.
                        (core/update-host-day-entries-chain-for-target txn-db earliest-unprocessed-event @infrastructure-nodes/infrastructure-nodes))))
                  {:isolation :repeatable-read})]
      (log/trace "Result is " result)
      result)
    (catch PSQLException e
      (let [postgres-exception-code (translate-postgres-exception-codes e)]
        ;; With retries left, a recognized conflict becomes :transaction-conflict for the caller to
        ;; retry; at zero the original exception is rethrown. The log's count is failure-retries
        ;; minus retries, so the first conflict (retries 5) logs 0 out of 5.
        (if (zero? retries)
          (do
            (log/info (i18n/trs "SQL transaction failure {0} during host day entry updates, retries exhausted." postgres-exception-code))
            (throw e))
          (do
            (log/info (i18n/trs "SQL transaction failure \"{0}\" during host day entry updates. Retrying {1} out of {2} retries."
                                postgres-exception-code (- failure-retries retries) failure-retries))
            :transaction-conflict))))
    ;; Same handling as the PSQLException clause, for failures raised as BatchUpdateException.
    (catch BatchUpdateException e
      (let [postgres-exception-code (translate-postgres-exception-codes e)]
        (if (zero? retries)
          (do
            (log/info (i18n/trs "SQL transaction failure {0} during host day entry updates, retries exhausted." postgres-exception-code))
            (throw e))
          (do
            (log/info (i18n/trs "SQL transaction failure \"{0}\" during host day entry updates. Retrying {1} out of {2} retries."
                                postgres-exception-code (- failure-retries retries) failure-retries))
            :transaction-conflict))))))

(defn handle-host-day-entry-updates-with-retry
  "Gets the earliest unprocessed event to seed to a single call of update-host-day-entries-chain-for-target
   with retries for catching SQL transaction collisions up to specified failure-retries.

   Returns :transaction-conflict if a transaction collision occurred
           :complete when there are no more unprocessed events to seed."
  [db is-shutting-down?]
  ;; Starts at 5 and decrements on each conflict; the attempt made with 0 rethrows, so there are at
  ;; most six attempts. During shutdown the result is returned as is, which may be
  ;; :transaction-conflict.
  (loop [retries failure-retries]
    (log/trace (i18n/trs "Inside retry {0}" retries ))
    (let [result (process-inside db retries)]
      (cond
        ;; If we're shutting down, just exit
        @is-shutting-down? result
        ;; For transaction conflicts, we immediately retry
        (= :transaction-conflict result) (recur (dec retries))
        :else result))))

(defn create-host-day-entry-update-fn
  "Create function that will update host-day entries, to run at a specific cadence."
  [app-config run-frequency-ms]
  ;; Calls the retrying step until it returns :complete, the time budget, measured from the start
  ;; of the run, is passed, or the service is shutting down. The budget and the shutdown flag are
  ;; checked only after each step, so one step may run past them; cnt is used only for logging.
  (fn []
    (log/info (i18n/trs "Starting host-day update processing for maximum of {0} ms" run-frequency-ms))
    (try
      (let [max-run-timestamp (.plusMillis (Instant/now) run-frequency-ms)]
        (loop [cnt 0]
          (if (= :complete (handle-host-day-entry-updates-with-retry (:db app-config)
                                                                     (:is-shutting-down? app-config)))
            (log/info (i18n/trs "All host-day entries updated. Finished host-day update processing."))
            (if (or (.isAfter (Instant/now) max-run-timestamp) @(:is-shutting-down? app-config))
              (log/info (i18n/trs "Limit of updating host-day for entry chains reached. Finished host-day update processing."))
              (do
                (log/debug (i18n/trs "Process host-day entry {0}" cnt))
                (recur (inc cnt)))))))
      ;; Exhausted retries and any other exception are logged here, ending this run without
      ;; stopping later scheduled runs.
      (catch Exception e
        (log/error e (i18n/trs "Unexpected failure occurred in create-host-day-entry-update-fn."))))))

(defn create-host-day-injection-and-expiration-fn
  "Create a function that will add missing host-day entries for hosts with no activity and remove hosts
  that have been inactive for a period of time"
  [app-config purge-period-days]
  ;; purge-period-days becomes the inactivity age used to mark hosts removed; failures are logged
  ;; at info level and the run ends.
  (fn []
    (try
      (log/info (i18n/trs "Starting injection of missing host-day entries"))
      (inject-missing-host-days (:db app-config) (:is-shutting-down? app-config) purge-period-days)
      (catch Exception e
        (log/info e (i18n/trs "Unexpected failure occurred injecting missing host days"))))))
