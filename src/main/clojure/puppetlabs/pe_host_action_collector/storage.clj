;; Queries on the events table, which another program fills. Timestamps bind as parameters from
;; java.time.Instant and come back as Instant; DATE columns come back as java.time.LocalDate.
(ns puppetlabs.pe-host-action-collector.storage
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.string :as str])
  (:import (java.time Instant ZoneOffset)))

;; Instant parameters are sent as OffsetDateTime at UTC.
(extend-protocol jdbc/ISQLValue
  Instant
  (sql-value [v] (.atOffset v ZoneOffset/UTC)))

;; Reading columns back as Instant and LocalDate lets callers compare timestamps directly, and str
;; turns a date into yyyy-mm-dd.
(extend-protocol jdbc/IResultSetReadColumn
  java.sql.Timestamp
  (result-set-read-column [v _ _] (.toInstant v))
  java.sql.Date
  (result-set-read-column [v _ _] (.toLocalDate v)))

;; Only nil values are dropped, so false still filters. Example: [["date >= ?" s] ["date <= ?" nil]
;; ["processed = ?" false]] gives [" WHERE date >= ? AND processed = ?" s false]. With nothing
;; left, the clause is the empty string.
(defn where-clause
  "Builds [\"WHERE a AND b\" params...] from [condition value] pairs whose value is not nil."
  [conditions]
  (let [present (remove (comp nil? second) conditions)]
    (into [(if (seq present) (str " WHERE " (str/join " AND " (map first present))) "")]
          (map second present))))

(defn- event-window
  [{:keys [start end processed]}]
  (where-clause [["date >= ?" start] ["date <= ?" end] ["processed = ?" processed]]))

(defn get-events
  "Events ordered by date, earliest first. Every key is optional; :start and :end are inclusive."
  [db {:keys [limit offset] :as query}]
  (let [[where & params] (event-window query)]
    ;; The id tie-break fixes the order for equal dates, so LIMIT/OFFSET pages neither repeat nor
    ;; skip rows. Limit and offset are appended after the filter values to match the placeholder
    ;; order.
    (jdbc/query db (-> [(str "SELECT * FROM events" where " ORDER BY date, id"
                             (when limit " LIMIT ?") (when offset " OFFSET ?"))]
                       (into params)
                       (cond-> limit (conj limit) offset (conj offset))))))

(defn get-events-count
  [db {:keys [start end]}]
  ;; Only the date window is applied, so processed and unprocessed events are both counted.
  (let [[where & params] (event-window {:start start :end end})]
    (:count (first (jdbc/query db (into [(str "SELECT count(*) AS count FROM events" where)] params))))))

(defn delete-events!
  "Deletes the events dated from start to end, both inclusive."
  [db start end]
  (jdbc/execute! db ["DELETE FROM events WHERE date >= ? AND date <= ?" start end]))
