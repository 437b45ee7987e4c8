;; Test runner for clojure-maven-plugin: runs the test namespaces listed in the properties file that
;; the plugin hands in and prints their totals in Surefire's form and as "N passed, N failed".
(require 'clojure.test)

(let [props (doto (java.util.Properties.)
              (.load (java.io.FileInputStream. ^String (first *command-line-args*))))
      namespaces (for [[k v] props :when (.startsWith ^String k "ns.")] (symbol v))
      _ (apply require namespaces)
      results (apply clojure.test/run-tests namespaces)
      failed (+ (:fail results) (:error results))]
  (shutdown-agents)
  (println (str "Tests run: " (:test results) ", Failures: " (:fail results)
                ", Errors: " (:error results) ", Skipped: 0"))
  (println (str "Assertions: " (:pass results) " passed, " failed " failed"))
  (System/exit failed))
