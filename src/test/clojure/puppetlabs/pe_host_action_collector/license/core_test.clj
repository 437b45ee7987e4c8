;; Checks how license data is read: a trial license when no file exists, the YAML key file as a
;; fallback with valid, expired and zero-node cases, and the newer armored license file taking
;; precedence over the YAML file.
(ns puppetlabs.pe-host-action-collector.license.core-test
  (:require [cheshire.core :as json]
            [clojure.test :refer :all]
            [puppetlabs.kitchensink.file :as ksf]
            [puppetlabs.pe-host-action-collector.license.core :as license]
            [puppetlabs.pe-host-action-collector.test-db :as test-db]))

(defn- base64 [s] (.encodeToString (java.util.Base64/getEncoder) (.getBytes ^String s "UTF-8")))

;; Builds an armored file whose body is base64 of JSON holding enc, sig and alg. enc is itself
;; base64 of the payload JSON, whose included items carry one entitlements code and one plans code.
(defn- new-format-license
  [expiration-date]
  (let [payload {:data {:id "lic-1"
                        :attributes {:metadata {:startDate "2024-01-01T00:00:00Z"
                                                :expirationDate expiration-date
                                                :customer "Acme"
                                                :nodeCount 100}}}
                 :included [{:type "entitlements" :attributes {:code "pe"}}
                            {:type "plans" :attributes {:code "ignored"}}]}]
    (str "-----BEGIN LICENSE FILE-----\n"
         (base64 (json/generate-string {:enc (base64 (json/generate-string payload)) :sig "s" :alg "a"}))
         "\n-----END LICENSE FILE-----\n")))

(deftest verify-and-extract-license-data-test
  (let [dir (test-db/temp-dir)
        license-file (str dir "/license.lic")
        yaml-file (str dir "/license.key")
        extract #(license/verify-and-extract-license-data (ksf/str->path license-file) yaml-file)]
    (testing "neither file gives the trial license"
      (is (= license/trial-license (extract))))
    (testing "YAML fallback"
      ;; The YAML keys uuid, to, nodes, start and end map to id, customer, node_count, start_date
      ;; and end_date.
      (spit yaml-file "uuid: abc\nto: Acme\nnodes: 25\nstart: 2024-01-01\nend: 2099-01-01\n")
      (is (= {:type "valid" :id "abc" :customer "Acme" :node_count 25 :start_date "2024-01-01"
              :end_date "2099-01-01" :entitlements []}
             (extract)))
      (spit yaml-file "nodes: 25\nend: 2020-01-01\n")
      (is (= "expired" (:type (extract))))
      ;; Zero nodes falls back to the trial license.
      (spit yaml-file "nodes: 0\n")
      (is (= license/trial-license (extract))))
    (testing "the new format is preferred"
      ;; The YAML file still exists at this point, so the result shows that the license file wins.
      ;; Only the entitlements code appears in :entitlements.
      (spit license-file (new-format-license "2099-01-01T00:00:00Z"))
      (is (= {:id "lic-1" :type "valid" :start_date "2024-01-01T00:00:00Z" :end_date "2099-01-01T00:00:00Z"
              :customer "Acme" :node_count 100 :entitlements ["pe"]}
             (extract)))
      (spit license-file (new-format-license "2020-01-01T00:00:00Z"))
      (is (= "expired" (:type (extract)))))))
