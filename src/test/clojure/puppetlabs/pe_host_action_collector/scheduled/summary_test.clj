;; Checks that the summary job writes one file per month from database entries and an archive file.
;; Each file counts the busiest day's non-removed hosts and takes the node count and end date from
;; the license.
(ns puppetlabs.pe-host-action-collector.scheduled.summary-test
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]
            [clojure.test :refer :all]
            [puppetlabs.kitchensink.file :as ksf]
            [puppetlabs.pe-host-action-collector.license.core :as license]
            [puppetlabs.pe-host-action-collector.scheduled.summary :as summary]
            [puppetlabs.pe-host-action-collector.storage.host-day :as storage]
            [puppetlabs.pe-host-action-collector.test-db :as test-db :refer [db]])
  (:import (java.time Instant LocalDate)
           (java.util.zip GZIPOutputStream)))

(use-fixtures :each test-db/with-clean-db)

(deftest update-summary-test
  (let [dir (test-db/temp-dir)
        yaml-file (str dir "/license.key")
        now (Instant/now)]
    ;; The YAML license gives node_count 42 and end_date 2099-01-01.
    (spit yaml-file "nodes: 42\nend: 2099-01-01\n")
    (doseq [[target date removed] [["a" "2026-04-11" false]
                                   ["a" "2026-05-03" false] ["b" "2026-05-03" false] ["c" "2026-05-03" false]
                                   ["a" "2026-05-04" false] ["b" "2026-05-04" true]]]
      (storage/create-or-update-host-day-entry!
        db {:target target :date (LocalDate/parse date) :first_seen now :last_seen now
            :had_activity true :removed removed}))
    ;; The archive's day counts a and b, with c removed, so April's maximum is 2 against 1 from the
    ;; database entry on 04-11.
    (with-open [w (io/writer (GZIPOutputStream. (io/output-stream (str dir "/host-day-2026-04-10.json.gz"))))]
      (json/generate-stream (for [[target removed] [["a" false] ["b" false] ["c" true]]]
                              {:target target :date "2026-04-10" :removed removed})
                            w))
    ((summary/create-update-summary-fn
       {:db db :day-entry {:log-location dir}}
       #(license/verify-and-extract-license-data (ksf/str->path (str dir "/missing.lic")) yaml-file)))
    (is (= {:month "2026-04" :max_host_count 2 :node_count 42 :end_date "2099-01-01"}
           (json/parse-string (slurp (str dir "/summary/summary-2026-04.json")) true)))
    (is (= {:month "2026-05" :max_host_count 3 :node_count 42 :end_date "2099-01-01"}
           (json/parse-string (slurp (str dir "/summary/summary-2026-05.json")) true)))))
