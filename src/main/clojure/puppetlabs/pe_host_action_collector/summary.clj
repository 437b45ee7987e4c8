;; Monthly summaries of host-day entries: for every month that still has entries, in the database or
;; in the host-day archive files, the highest number of hosts counted on one day of that month.
(ns puppetlabs.pe-host-action-collector.summary
  (:require [cheshire.core :as cheshire]
            [clojure.string :as str]
            [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.kitchensink.file :as ksf]
            [puppetlabs.pe-host-action-collector.storage.host-day :as host-day]
            [puppetlabs.pe-host-action-collector.utils :as utils])
  (:import (java.nio.file Files Path)))

(defn- archived-entries
  [host-day-log-location prefix]
  (let [dir (ksf/str->path host-day-log-location)]
    ;; Returns nil when the directory is missing or is a symbolic link, and concat treats nil as no
    ;; entries.
    (when (Files/isDirectory dir ksf/nofollow-links)
      ;; The listing is copied into an array before with-open closes its stream, so the lazy filter
      ;; never reads a closed stream.
      (->> (with-open [listing (Files/list dir)] (.toArray listing))
           (filter #(let [name (str (.getFileName ^Path %))]
                      (and (str/starts-with? name prefix) (str/ends-with? name ".json.gz"))))
           (mapcat utils/read-gzipped-json-file)))))

(defn- max-daily-count
  [entries]
  (->> (group-by :date entries)
       vals
       ;; Removed entries are dropped and targets are deduplicated per date. Example: a, b and c on
       ;; one day, then a plus a removed b on the next, give 3 and 1, so the result is 3. group-by
       ;; only makes non-empty groups, so max always has arguments.
       (map #(count (set (map :target (remove :removed %)))))
       (apply max)))

(defn update-monthly-entries
  "Writes <summary-log-location>/summary-<yyyy-mm>.json for every month that has host-day entries."
  [summary-log-location db host-day-archive-prefix host-day-log-location node-count end-date]
  ;; Database dates become yyyy-mm-dd strings to match the archives' string dates, so subs 0 7
  ;; yields the month for both. A day present in both sources still counts each target once because
  ;; of the set.
  (let [entries (concat (map #(update % :date str) (host-day/get-host-day-entries db {}))
                        (archived-entries host-day-log-location host-day-archive-prefix))
        summary-dir (ksf/str->path summary-log-location)]
    (Files/createDirectories summary-dir ksf/empty-file-attributes)
    (doseq [[month month-entries] (group-by #(subs (:date %) 0 7) entries)]
      (log/info (i18n/trs "Writing summary for {0}" month))
      ;; Each run rewrites every month's file in full.
      (spit (str (.resolve summary-dir (str "summary-" month ".json")))
            (cheshire/generate-string {:month month
                                       :max_host_count (max-daily-count month-entries)
                                       :node_count node-count
                                       :end_date end-date})))))
