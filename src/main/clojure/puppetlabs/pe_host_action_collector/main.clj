;; Starts the service: reads an EDN config, prepares the database and log locations, and runs the
;; scheduled jobs until the JVM stops.
(ns puppetlabs.pe-host-action-collector.main
  (:require [clojure.edn :as edn]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.kitchensink.file :as ksf]
            [puppetlabs.pe-host-action-collector.license.core :as license]
            [puppetlabs.pe-host-action-collector.scheduled.event :as event]
            [puppetlabs.pe-host-action-collector.scheduled.host-day :as host-day]
            [puppetlabs.pe-host-action-collector.scheduled.infrastructure-nodes :as infrastructure-nodes]
            [puppetlabs.pe-host-action-collector.scheduled.summary :as summary])
  (:import (java.nio.file Files)
           (java.util.concurrent Executors ScheduledExecutorService TimeUnit)))

;; Delay in milliseconds between two runs of each job, when the config's :schedule has none.
(def default-schedule
  {:host-day-update 60000
   :host-day-injection 3600000
   :host-day-cleanup 86400000
   :event-cleanup 86400000
   :summary 3600000})

;; Days without activity after which a host is marked removed, when :day-entry has none.
(def default-removal-age-in-days 30)

;; schema.sql runs at every start and before each test, so every statement must be safe to repeat.
;; The file is split on every semicolon, so no semicolon may appear inside a statement.
(defn apply-schema!
  [db]
  (jdbc/db-do-commands db (remove str/blank? (str/split (slurp (io/resource "schema.sql")) #";"))))

(defn start
  "Prepares the database and log location and schedules the jobs. Returns the executor."
  [config]
  ;; The :is-shutting-down? atom is shared by all jobs and set by the shutdown hook. Config
  ;; :schedule keys override single defaults, so {:host-day-update 100} keeps the other four
  ;; delays. The injection job gets the removal age instead of a delay, and the summary job gets
  ;; the license reader. One pool thread per job lets all five run at once.
  (let [app-config (assoc config :is-shutting-down? (atom false))
        delays (merge default-schedule (:schedule config))
        {:keys [file yaml]} (:license config)
        get-license-data #(license/verify-and-extract-license-data (ksf/str->path file) yaml)
        jobs [[(host-day/create-host-day-entry-update-fn app-config (:host-day-update delays)) :host-day-update]
              [(host-day/create-host-day-injection-and-expiration-fn
                 app-config (get-in config [:day-entry :removal-age-in-days] default-removal-age-in-days))
               :host-day-injection]
              [(host-day/create-host-day-cleanup-fn app-config (:host-day-cleanup delays)) :host-day-cleanup]
              [(event/create-event-cleanup-fn app-config (:event-cleanup delays)) :event-cleanup]
              [(summary/create-update-summary-fn app-config get-license-data) :summary]]
        ^ScheduledExecutorService executor (Executors/newScheduledThreadPool (count jobs))]
    ;; The schema, log directory and infrastructure nodes are set up before any job is scheduled,
    ;; because the jobs read them from their first run.
    (apply-schema! (:db config))
    (Files/createDirectories (ksf/str->path (get-in config [:day-entry :log-location])) ksf/empty-file-attributes)
    (reset! infrastructure-nodes/infrastructure-nodes (set (:infrastructure-nodes config)))
    (event/cleanup-old-year-month-day-files app-config)
    (doseq [[job delay-key] jobs]
      ;; Each job starts at once, then waits its delay after each run ends, so runs of one job
      ;; never overlap. A run that throws cancels that job's later runs. Every delay key here has a
      ;; default, so the lookup is never nil.
      (.scheduleWithFixedDelay executor ^Runnable job 0 (long (get delays delay-key)) TimeUnit/MILLISECONDS))
    (.addShutdownHook (Runtime/getRuntime)
                      ;; The flag is set before the interrupt so that running jobs can see it and
                      ;; stop.
                      (Thread. #(do (reset! (:is-shutting-down? app-config) true)
                                    (.shutdownNow executor))))
    (log/info (i18n/trs "pe-host-action-collector started"))
    executor))

(defn -main
  [config-path]
  ;; The pool's threads are not daemons, so the JVM keeps running after start returns.
  (start (edn/read-string (slurp config-path))))
