;; Purges stored events older than a configured age, one UTC calendar day at a time, and removes
;; year-named archive directories from the day-entry log location. create-event-cleanup-fn checks
;; the config and returns a no-argument job. Each pass of that job locks the events table in its
;; own transaction, fetches one event older than the cutoff, and hands it to
;; process-event-single-day, which deletes every event in that event's UTC day. Passes repeat until
;; no old event remains, the shutting-down atom is set, or the thread is interrupted.
(ns puppetlabs.pe-host-action-collector.scheduled.event
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.kitchensink.core :as ks]
            [puppetlabs.kitchensink.file :as ksf]
            [puppetlabs.pe-host-action-collector.storage :as storage]
            [puppetlabs.pe-host-action-collector.utils :as utils])
  (:import (java.nio.file Files Path)
           (java.time Instant LocalDate ZoneOffset)
           (java.time.temporal ChronoUnit)))

;; Used when the config has no :max-event-age-in-days.
(def default-event-max-age-days 60)

(defn- remap-date-fields
  [event]
  ;; Turns both date fields into strings so the rows can be serialized.
  (-> event
      (update :date str)
      (update :submission_date str)))

(defn windowed-entries-for-day
  [db start end limit offset total]
  (log/debug (i18n/trs "windowed entries for day start: {0} end: {1} limit: {2} offset: {3} total: {4}"
                       start end limit offset total))
  ;; Pages lazily, for example with total 250 and limit 100: offsets 0 and 100 each fetch a page
  ;; and recurse, and offset 200 fetches the last page. An offset at or past total yields an empty
  ;; vector.
  (if (pos? (- total offset))
    (if (> total (+ limit offset))
      (concat (lazy-seq (map remap-date-fields
                             (storage/get-events db {:start start :end end
                                                     :limit limit :offset offset})))
              (lazy-seq (windowed-entries-for-day db start end limit (+ offset limit) total))
              )
      (map remap-date-fields
           (storage/get-events db {:start start :end end
                                   :limit limit :offset offset})))
    []))

(defn process-event-single-day
  "Given an event from a specific day, Delete all the entries that match day."
  [db exemplar-event]
  (log/info (i18n/trs "Begin process purge events for {0}" (str (:date exemplar-event))))
  (let [day (LocalDate/ofInstant (:date exemplar-event) ZoneOffset/UTC)
        start (.toInstant (.atStartOfDay day ZoneOffset/UTC))
        end (.toInstant (.minus
                          ;; The end is the last microsecond of the day, so the range covers
                          ;; exactly one UTC day.
                          (.atStartOfDay (.plusDays day 1) ZoneOffset/UTC)
                          1 ChronoUnit/MICROS))
        total-count (storage/get-events-count db {:start start :end end})]
    (log/info (i18n/trs "Found {0} entries to delete" total-count))
    ;; The count is only logged, and the delete uses the same bounds.
    (storage/delete-events! db start end)
    (log/info (i18n/trs "Finish process purge events for {0}" (str (:date exemplar-event))))))

(defn create-event-cleanup-fn
  "Create function that will cleanup old event entries, to run at a specific cadence"
  [app-config run-frequency-ms]
  (let [day-entry-log-location (get-in app-config [:day-entry :log-location])
        max-age-in-days (get-in app-config [:day-entry :max-event-age-in-days] default-event-max-age-days)
        is-shutting-down? (:is-shutting-down? app-config)]
    ;; A missing log location fails when the job is created, not when it runs.
    (cond (nil? day-entry-log-location)
          (let [msg (i18n/trs "No day-entry/log-location found in configuration")]
            (log/error msg)
            (throw (IllegalArgumentException. ^String msg)))
          :else
          (log/info (i18n/trs "event purge processing job scheduled to run every {0} milliseconds preserving entries less than {1} days old, storing results in {2}"
                              run-frequency-ms max-age-in-days day-entry-log-location)))
    (fn []
      (log/info (i18n/trs "Starting event purge processing"))
      (try
        (loop [done (atom false)]
          (if (or @done @is-shutting-down?
                  (.isInterrupted (Thread/currentThread)))
            nil
            (do
              (jdbc/db-transaction*
                (:db app-config)
                (fn [tx]
                  ;; The exclusive lock lasts until this day's transaction commits, so other access
                  ;; to events waits during each delete.
                  (jdbc/execute! tx ["LOCK TABLE events IN ACCESS EXCLUSIVE MODE"])
                  (let [n-days-ago (.minusSeconds (Instant/now) (utils/days->sec max-age-in-days))
                        found-day (storage/get-events tx {:end n-days-ago :limit 1})]
                    (if (seq found-day)
                      (process-event-single-day tx (first found-day))
                      (reset! done true)))))
              (recur done))))
        ;; Any exception ends the whole run, while days already committed stay deleted.
        (catch Exception e
          (log/error e (i18n/trs "Unexpected failure occurred in create-day-entry-cleanup"))))
      (log/info (i18n/trs "Finished event purge processing")))))

(defn cleanup-old-year-month-day-files
  "Delete obsolete year/month/day archive files."
  [app-config]
  (let [day-entry-log-location (get-in app-config [:day-entry :log-location])
        files-seq (with-open [listing (Files/list (ksf/str->path day-entry-log-location))]
                    (.toArray listing))]
    (doseq [p files-seq]
      (let [filename (.toString (.getFileName p))]
        ;; Only real directories, with links not followed, that have a four-character name parsing
        ;; to an integer above 2023 and below 9999 are removed. Non-numeric names fail the parse
        ;; check.
        (if (and (Files/isDirectory p ksf/nofollow-links)
                 (= 4 (count filename))
                 (ks/safe-parse-int filename)
                 (< 2023 (ks/safe-parse-int filename) 9999))
          (do
            (log/info (i18n/trs "old-YMD cleanup - deleting files under {0}" (.toString p)))
            (ksf/delete-recursively (.toString p)))
          (log/debug (i18n/trs "old-YMD cleanup - ignoring {0} " (.toString p))))))))
