;; Exercises the host-day jobs on the test database: event processing with a late event and with a
;; shutdown in progress, cleanup that archives expired days and deletes stale archives, and
;; injection of inactive days up to the removal age. Each test starts from empty tables through the
;; fixture.
(ns puppetlabs.pe-host-action-collector.scheduled.host-day-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer :all]
            [puppetlabs.kitchensink.file :as ksf]
            [puppetlabs.pe-host-action-collector.scheduled.host-day :as host-day]
            [puppetlabs.pe-host-action-collector.scheduled.infrastructure-nodes :as infrastructure-nodes]
            [puppetlabs.pe-host-action-collector.storage.host-day :as storage]
            [puppetlabs.pe-host-action-collector.test-db :as test-db :refer [db]]
            [puppetlabs.pe-host-action-collector.utils :as utils])
  (:import (java.io File)
           (java.nio.file Files)
           (java.nio.file.attribute FileTime)
           (java.time Instant LocalDate ZoneOffset)
           (java.time.temporal ChronoUnit)))

(use-fixtures :each test-db/with-clean-db)

;; Rows ordered by target, then date, cut down to the compared columns.
(defn- entries []
  (map #(select-keys % [:target :date :first_seen :last_seen :had_activity :removed])
       (jdbc/query db ["SELECT * FROM host_day ORDER BY target, date"])))

;; Parses the strings to LocalDate and Instant, the types the storage readers return.
(defn- entry [target date first-seen last-seen had-activity removed]
  {:target target :date (LocalDate/parse date) :first_seen (Instant/parse first-seen)
   :last_seen (Instant/parse last-seen) :had_activity had-activity :removed removed})

(deftest host-day-entry-update-test
  (reset! infrastructure-nodes/infrastructure-nodes #{"primary"})
  (let [update-fn (host-day/create-host-day-entry-update-fn {:db db :is-shutting-down? (atom false)} 10000)]
    (doseq [[target date] [["a" "2026-03-01T10:00:00Z"] ["primary" "2026-03-01T11:00:00Z"]
                           ["a" "2026-03-02T09:00:00Z"] ["b" "2026-03-02T12:00:00Z"]]]
      (test-db/insert-event! target date))
    ;; After this run, a has 03-01 at 10:00–10:00, and 03-02 with first_seen 10:00 carried over and
    ;; last_seen 09:00. b has 03-02 at 12:00, and primary gets nothing.
    (update-fn)
    ;; an event that arrives late moves first_seen back on its day and on the later days
    (test-db/insert-event! "a" "2026-03-01T07:00:00Z")
    ;; The 07:00 event pulls first_seen of a's 03-01 and 03-02 entries back to 07:00, while both
    ;; last_seen values stay.
    (update-fn)
    (is (= [(entry "a" "2026-03-01" "2026-03-01T07:00:00Z" "2026-03-01T10:00:00Z" true false)
            (entry "a" "2026-03-02" "2026-03-01T07:00:00Z" "2026-03-02T09:00:00Z" true false)
            (entry "b" "2026-03-02" "2026-03-02T12:00:00Z" "2026-03-02T12:00:00Z" true false)]
           (entries)))
    ;; Every event is marked processed, the infrastructure node's included.
    (is (= [true] (map :processed (jdbc/query db ["SELECT DISTINCT processed FROM events"]))))
    ;; a run that starts while the service shuts down stops after one host's chain
    (test-db/insert-event! "c" "2026-03-03T09:00:00Z")
    (test-db/insert-event! "d" "2026-03-03T10:00:00Z")
    ((host-day/create-host-day-entry-update-fn {:db db :is-shutting-down? (atom true)} 10000))
    ;; One of c and d stays unprocessed.
    (is (= 1 (count (jdbc/query db ["SELECT * FROM events WHERE NOT processed"]))))))

(deftest host-day-cleanup-test
  (let [dir (test-db/temp-dir)
        today (LocalDate/now ZoneOffset/UTC)
        expired-day (.minusMonths today 7)
        now (Instant/now)
        stale-archive (File. dir "host-day-2020-01-01.json.gz")
        other-file (File. dir "notes.json.gz")]
    ;; Two entries seven months back and one for today; only today's must survive the cleanup.
    (doseq [[target day] [["a" expired-day] ["b" expired-day] ["a" today]]]
      (storage/create-or-update-host-day-entry!
        db {:target target :date day :first_seen now :last_seen now :had_activity true :removed false}))
    (doseq [^File f [stale-archive other-file]]
      (spit f "")
      ;; Both files are aged 40 days, but only the one with the host-day prefix must be deleted.
      (Files/setLastModifiedTime (.toPath f) (FileTime/from (.minus now 40 ChronoUnit/DAYS))))
    ((host-day/create-host-day-cleanup-fn {:db db :is-shutting-down? (atom false)
                                           :day-entry {:log-location dir}}
                                          1))
    (is (= [today] (map :date (entries))))
    (is (zero? (test-db/open-file-count dir)))
    ;; The expired day's entries are written to that day's archive in target order.
    (is (= [["a" (str expired-day)] ["b" (str expired-day)]]
           (map (juxt :target :date)
                (utils/read-gzipped-json-file
                  (ksf/str->path (utils/create-host-day-filename dir "host-day" expired-day))))))
    (is (not (.exists stale-archive)))
    (is (.exists other-file))))

(deftest inject-missing-host-days-test
  (let [today (LocalDate/now ZoneOffset/UTC)
        seen (fn [days] (.toInstant (.atStartOfDay (.minusDays today days) ZoneOffset/UTC)))]
    (doseq [[target days] [["active" 2] ["idle" 40]]]
      (storage/create-or-update-host-day-entry!
        db {:target target :date (.minusDays today days) :first_seen (seen days) :last_seen (seen days)
            :had_activity true :removed false}))
    (host-day/inject-missing-host-days db (atom false) 30)
    ;; The active host gets inactive rows, not removed ones, for each day up to today. The idle
    ;; host, 40 days back with a removal age of 30, gets one removed row on the next day and none
    ;; after it.
    (is (= [["active" 2 true false] ["active" 1 false false] ["active" 0 false false]
            ["idle" 40 true false] ["idle" 39 false true]]
           (map (juxt :target #(.between ChronoUnit/DAYS (:date %) today) :had_activity :removed)
                (entries))))))
