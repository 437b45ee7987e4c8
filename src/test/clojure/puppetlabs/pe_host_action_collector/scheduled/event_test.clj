;; Tests the event jobs: old events are purged, a day's events are read in windows, and the startup
;; cleanup removes the 2024 year directory while keeping 2023 and a non-year directory.
(ns puppetlabs.pe-host-action-collector.scheduled.event-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer :all]
            [puppetlabs.pe-host-action-collector.scheduled.event :as event]
            [puppetlabs.pe-host-action-collector.test-db :as test-db :refer [db]])
  (:import (java.time Instant)
           (java.time.temporal ChronoUnit)))

(use-fixtures :each test-db/with-clean-db)

(defn- days-ago [n] (str (.minus (Instant/now) n ChronoUnit/DAYS)))

(deftest event-purge-test
  ;; Events 70 and 90 days old must be deleted, and those 50 and 0 days old must stay.
  (doseq [[target age] [["old" 70] ["older" 90] ["recent" 50] ["today" 0]]]
    (test-db/insert-event! target (days-ago age)))
  ((event/create-event-cleanup-fn {:db db :is-shutting-down? (atom false)
                                   :day-entry {:log-location (test-db/temp-dir)}}
                                  1))
  (is (= #{"recent" "today"} (set (map :target (jdbc/query db ["SELECT target FROM events"]))))))

(deftest windowed-entries-for-day-test
  (doseq [minute (range 10 15)]
    ;; Five events one minute apart, all on the same UTC day.
    (test-db/insert-event! (str "host-" minute) (str "2026-03-01T10:" minute ":00Z")))
  (let [entries (event/windowed-entries-for-day db (Instant/parse "2026-03-01T00:00:00Z")
                                                (Instant/parse "2026-03-01T23:59:59Z") 2 0 5)]
    ;; Entries come back in date order, with the date as an ISO-8601 string.
    (is (= (map #(str "host-" %) (range 10 15)) (map :target entries)))
    (is (= "2026-03-01T10:10:00Z" (:date (first entries))))))

(deftest cleanup-old-year-month-day-files-test
  (let [dir (test-db/temp-dir)]
    (doseq [name ["2024/01" "2023/01" "summary"]]
      (.mkdirs (java.io.File. (str dir "/" name))))
    (event/cleanup-old-year-month-day-files {:day-entry {:log-location dir}})
    (is (= #{"2023" "summary"} (set (.list (java.io.File. dir)))))
    ;; Zero open descriptors on the directory shows that each listing was closed.
    (is (zero? (test-db/open-file-count dir)))))
